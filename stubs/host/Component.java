// Stands in for the JBoss Seam 2 container's component model: what the annotations of one @Name class
// say, how an instance is made, and the bijection that wraps every call through its JDK proxy.
package host;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;
import javax.faces.model.DataModel;
import javax.faces.model.ListDataModel;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModelSelection;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.log.Log;

class Component {

	final String name;
	final Class<?> type;
	final ScopeType scope;
	final List<Field> fields = new ArrayList<>();
	final List<Method> methods = new ArrayList<>();
	private final Class<?>[] interfaces;

	Component(Class<?> type) {
		this.type = type;
		this.name = type.getAnnotation(Name.class).value();
		if (type.isAnnotationPresent(Scope.class)) {
			scope = type.getAnnotation(Scope.class).value();
		} else if (type.isAnnotationPresent(Stateless.class)) {
			scope = ScopeType.STATELESS;
		} else {
			// A class without @Scope or @Stateless gets CONVERSATION here, whereas Seam gives a
			// plain JavaBean the EVENT scope by default and only a stateful session bean
			// CONVERSATION.
			scope = ScopeType.CONVERSATION; // @Stateful, or a plain JavaBean
		}
		Set<Class<?>> all = new LinkedHashSet<>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				fields.add(f);
			}
			for (Method m : c.getDeclaredMethods()) {
				if (!m.isBridge() && methods.stream().noneMatch(o -> o.getName().equals(m.getName())
						&& List.of(o.getParameterTypes()).equals(List.of(m.getParameterTypes())))) {
					m.setAccessible(true);
					methods.add(m); // not when a subclass overrides it
				}
			}
			all.addAll(List.of(c.getInterfaces()));
		}
		interfaces = all.toArray(new Class<?>[0]);
	}

	/** The context that @Out, @DataModel and factory results go to: EVENT for a stateless component. */
	ScopeType outScope() {
		return scope == ScopeType.STATELESS ? ScopeType.EVENT : scope;
	}

	Method annotated(Class<? extends java.lang.annotation.Annotation> annotation) {
		for (Method m : methods) {
			if (m.isAnnotationPresent(annotation)) {
				return m;
			}
		}
		return null;
	}

	/** A new instance behind its proxy, with its @Logger set; the caller stores it, then runs @Create. */
	Object newInstance(Container container) throws ReflectiveOperationException {
		var constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object instance = constructor.newInstance();
		for (Field f : fields) {
			if (f.isAnnotationPresent(Logger.class)) {
				f.set(instance, new Log(type.getName()));
			}
		}
		return Proxy.newProxyInstance(type.getClassLoader(), interfaces, new Handler(container, instance));
	}

	static Handler handler(Object proxy) {
		return Proxy.isProxyClass(proxy.getClass()) && Proxy.getInvocationHandler(proxy) instanceof Handler
				? (Handler) Proxy.getInvocationHandler(proxy) : null;
	}

	/** Sits between the proxy and the instance; injects before the outermost call and outjects after it. */
	class Handler implements InvocationHandler {

		private final Container container;
		private final Object instance;
		private int depth;

		Handler(Container container, Object instance) {
			this.container = container;
			this.instance = instance;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return name;
				}
			}
			return call(method, args);
		}

		/** Calls a method of the instance (an interface method, a factory, an observer) with bijection. */
		Object call(Method method, Object... args) throws Throwable {
			if (depth++ == 0) {
				try {
					inject();
				} catch (RuntimeException e) {
					depth--;
					throw e;
				}
			}
			try {
				Object result = method.invoke(instance, args);
				if (depth == 1) {
					outject();
				}
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				depth--;
			}
		}

		void destroy() throws ReflectiveOperationException {
			Method destroy = annotated(Destroy.class);
			if (destroy != null) {
				destroy.invoke(instance);
			}
		}

		void create() throws Throwable {
			Method create = annotated(Create.class);
			if (create != null) {
				call(create);
			}
		}

		private void inject() {
			try {
				for (Field f : fields) {
					In in = f.getAnnotation(In.class);
					if (in != null) {
						String variable = in.value().isEmpty() ? f.getName() : in.value();
						Object value = variable.startsWith("#{") ? container.evaluate(variable)
								: container.lookup(variable, in.create());
						if (value == null && in.required()) {
							// Seam reports a missing required @In value with its
							// RequiredException; this stub throws IllegalStateException with the
							// same message text.
							throw new IllegalStateException("@In attribute requires non-null value: " + name + "." + f.getName());
						}
						f.set(instance, value);
					}
					DataModelSelection selection = f.getAnnotation(DataModelSelection.class);
					if (selection != null) {
						Object model = container.find(selection.value());
						f.set(instance, model instanceof DataModel && ((DataModel) model).isRowAvailable()
								? ((DataModel) model).getRowData() : null);
					}
					if (f.isAnnotationPresent(RequestParameter.class)) {
						f.set(instance, container.coerce(container.requestParameter(f.getName()), f.getType()));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		private void outject() throws IllegalAccessException {
			for (Field f : fields) {
				Out out = f.getAnnotation(Out.class);
				if (out != null) {
					Object value = f.get(instance);
					if (value == null && out.required()) {
						throw new IllegalStateException("@Out attribute requires non-null value: " + name + "." + f.getName());
					}
					ScopeType target = out.scope() == ScopeType.UNSPECIFIED ? outScope() : out.scope();
					container.set(target, f.getName(), value);
				}
				if (f.isAnnotationPresent(org.jboss.seam.annotations.datamodel.DataModel.class)) {
					Object list = f.get(instance);
					Map<String, Object> context = container.context(outScope());
					Object model = context.get(f.getName());
					if (list == null) {
						context.remove(f.getName());
					} else if (!(model instanceof DataModel) || ((DataModel) model).getWrappedData() != list) {
						context.put(f.getName(), new ListDataModel((List<?>) list)); // a new list: a new model
					}
				}
			}
		}
	}
}
