// Stands in for the JBoss Seam 2 container (with the JSF FacesContext and EL it works in): finds the
// components, keeps the contexts of one session with one conversation, looks names up, raises events,
// and runs each request in its own EVENT context and transaction.
package host;

import java.beans.FeatureDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.PropertyNotFoundException;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;
import javax.naming.Context;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.myfaces.test.mock.MockApplication12;
import org.apache.myfaces.test.mock.MockExternalContext12;
import org.apache.myfaces.test.mock.MockFacesContext12;
import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockServletContext;
import org.apache.myfaces.test.mock.MockServletOutputStream;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.faces.Renderer;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.security.Identity;
import org.postgresql.ds.PGSimpleDataSource;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

public class Container {

	private static final ScopeType[] LOOKUP_ORDER = { ScopeType.EVENT, ScopeType.CONVERSATION, ScopeType.SESSION,
			ScopeType.APPLICATION };

	private static Container current;

	private final PrintStream out;
	private final File downloads;
	private final EntityManagerFactory emf;
	private final EntityManager em;
	private final Map<ScopeType, Map<String, Object>> contexts = new EnumMap<>(ScopeType.class);
	private final Map<String, Component> components = new HashMap<>();
	private final Map<String, Object> statelessPool = new HashMap<>();
	private final Map<String, Method> factories = new HashMap<>();
	private final Map<String, Component> factoryOwners = new HashMap<>();
	private final ExpressionFactory expressions = new com.sun.el.ExpressionFactoryImpl();
	private final CompositeELResolver resolver = new CompositeELResolver();
	private final MockServletContext servletContext = new MockServletContext();
	private final MockHttpSession httpSession = new MockHttpSession(servletContext);
	private final MockApplication12 application = new MockApplication12();
	private final LocaleSelector localeSelector;

	/** The persistence unit "lean", its JDBC URL taken from the system property lean.db.url when set. */
	public static EntityManagerFactory entityManagerFactory() {
		Map<String, String> overrides = new HashMap<>();
		if (System.getProperty("lean.db.url") != null) {
			overrides.put("javax.persistence.jdbc.url", System.getProperty("lean.db.url"));
		}
		return Persistence.createEntityManagerFactory("lean", overrides);
	}

	/** The container that runs the current request. */
	public static Container current() {
		return current;
	}

	/**
	 * One session with one conversation on the given database; prints to out (results, faces messages,
	 * mails rendered) and saves response bodies into the downloads directory.
	 */
	public Container(PrintStream out, EntityManagerFactory emf, File downloads) throws Exception {
		this.out = out;
		this.emf = emf;
		this.downloads = downloads;
		current = this;
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
		for (ScopeType scope : LOOKUP_ORDER) {
			contexts.put(scope, new HashMap<>());
		}
		discover();
		readLocaleConfig();
		em = emf.createEntityManager();
		localeSelector = new LocaleSelector(application.getDefaultLocale());
		Credentials credentials = new Credentials();
		set(ScopeType.APPLICATION, "events", new Events());
		set(ScopeType.APPLICATION, "renderer", new Renderer());
		set(ScopeType.APPLICATION, "messages", new Messages());
		set(ScopeType.SESSION, "credentials", credentials);
		set(ScopeType.SESSION, "identity", new Identity(credentials));
		set(ScopeType.SESSION, "localeSelector", localeSelector);
		set(ScopeType.CONVERSATION, "em", em);
		set(ScopeType.CONVERSATION, "conversation", new Conversation("1"));
		set(ScopeType.CONVERSATION, "facesMessages", new FacesMessages());
		resolver.add(new NamesResolver());
		resolver.add(new MapELResolver());
		resolver.add(new ListELResolver());
		resolver.add(new ArrayELResolver());
		resolver.add(new BeanELResolver() {
			@Override
			public Object invoke(ELContext context, Object base, Object method, Class<?>[] types, Object[] params) {
				Method varArgs = base == null ? null : varArgsMethod(base, method.toString(), params.length);
				if (varArgs == null) {
					Method overload = base == null || types != null ? null : overload(base, method.toString(), params);
					return super.invoke(context, base, method, overload == null ? types : overload.getParameterTypes(), params);
				}
				context.setPropertyResolved(true);
				return callVarArgs(base, varArgs, params);
			}
		});
	}

	/** The @Name classes under every class-path root that holds a seam.properties. */
	private void discover() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Enumeration<URL> markers = loader.getResources("seam.properties");
		while (markers.hasMoreElements()) {
			URL marker = markers.nextElement();
			List<String> classFiles;
			if (marker.getProtocol().equals("jar")) {
				classFiles = ((JarURLConnection) marker.openConnection()).getJarFile().stream()
						.map(e -> e.getName()).collect(Collectors.toList());
			} else {
				Path root = Path.of(marker.toURI()).getParent();
				try (Stream<Path> walk = Files.walk(root)) {
					classFiles = walk.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
							.collect(Collectors.toList());
				}
			}
			for (String file : classFiles) {
				if (file.endsWith(".class") && !file.contains("$")) {
					Class<?> type = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, loader);
					if (type.isAnnotationPresent(Name.class)) {
						Component component = new Component(type);
						components.put(component.name, component);
						for (Method m : component.methods) {
							if (m.isAnnotationPresent(Factory.class)) {
								factories.put(m.getAnnotation(Factory.class).value(), m);
								factoryOwners.put(m.getAnnotation(Factory.class).value(), component);
							}
						}
					}
				}
			}
		}
	}

	/** The default and supported locales of META-INF/faces-config.xml, given to the Application. */
	private void readLocaleConfig() throws Exception {
		URL config = Thread.currentThread().getContextClassLoader().getResource("META-INF/faces-config.xml");
		var document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config.openStream());
		application.setDefaultLocale(
				new Locale(document.getElementsByTagName("default-locale").item(0).getTextContent().trim()));
		List<Locale> supported = new ArrayList<>();
		var nodes = document.getElementsByTagName("supported-locale");
		for (int i = 0; i < nodes.getLength(); i++) {
			supported.add(new Locale(nodes.item(i).getTextContent().trim()));
		}
		application.setSupportedLocales(supported);
	}

	// ---- contexts and lookup

	Map<String, Object> context(ScopeType scope) {
		return contexts.get(scope);
	}

	void set(ScopeType scope, String name, Object value) {
		if (value == null) {
			contexts.get(scope).remove(name);
		} else {
			contexts.get(scope).put(name, value);
		}
	}

	/** The value of a context variable, searched in EVENT, CONVERSATION, SESSION, APPLICATION. */
	Object find(String name) {
		for (ScopeType scope : LOOKUP_ORDER) {
			Object value = contexts.get(scope).get(name);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** A context variable; when absent its @Factory runs, else with create the component is made. */
	public Object lookup(String name, boolean create) {
		Object value = find(name);
		if (value == null && factories.containsKey(name)) {
			Component owner = factoryOwners.get(name);
			Object result = call(instance(owner), factories.get(name));
			value = find(name); // what the factory outjected comes first
			if (value == null && result != null) {
				set(owner.outScope(), name, result);
				value = result;
			}
		}
		if (value == null && create && components.containsKey(name)) {
			value = instance(components.get(name));
		}
		return value;
	}

	/** The instance of a component in its context (made, stored and @Create run when absent). */
	private Object instance(Component component) {
		Map<String, Object> context = component.scope == ScopeType.STATELESS ? statelessPool
				: contexts.get(component.scope);
		Object proxy = context.get(component.name);
		if (proxy == null) {
			try {
				proxy = component.newInstance(this);
				context.put(component.name, proxy);
				Component.handler(proxy).create();
			} catch (Throwable e) {
				throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
			}
		}
		return proxy;
	}

	private Object call(Object proxy, Method method, Object... args) {
		try {
			return Component.handler(proxy).call(method, args);
		} catch (Throwable e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	/** Calls every @Observer(type) method; create=false skips components without an instance in their context. */
	public void raiseEvent(String type, Object... parameters) {
		for (Component component : new ArrayList<>(components.values())) {
			for (Method m : component.methods) {
				Observer observer = m.getAnnotation(Observer.class);
				if (observer != null && List.of(observer.value()).contains(type)) {
					Object proxy = observer.create() ? instance(component)
							: component.scope == ScopeType.STATELESS ? null : contexts.get(component.scope).get(component.name);
					if (proxy != null) {
						call(proxy, m, m.getParameterCount() == 0 ? new Object[0] : parameters);
					}
				}
			}
		}
	}

	private void destroyAll(Map<String, Object> context) {
		for (Object value : context.values()) {
			Component.Handler handler = value == null ? null : Component.handler(value);
			if (handler != null) {
				try {
					handler.destroy();
				} catch (ReflectiveOperationException e) {
					e.printStackTrace(out);
				}
			}
		}
		context.clear();
	}

	/** Ends the conversation and the session: @Destroy runs, the EntityManager closes. */
	public void close() {
		destroyAll(contexts.get(ScopeType.CONVERSATION));
		destroyAll(contexts.get(ScopeType.SESSION));
		destroyAll(contexts.get(ScopeType.APPLICATION));
		destroyAll(statelessPool);
		em.close();
	}

	// ---- built-in services

	public PrintStream getOut() {
		return out;
	}

	/** The locale of localeSelector, which the bundle "messages" is read in. */
	public Locale getLocale() {
		return localeSelector.getLocale();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getMessages() {
		return (Map<String, String>) contexts.get(ScopeType.APPLICATION).get("messages");
	}

	/** The built-in "messages": the bundle "messages" in localeSelector's locale; a missing key gives the key. */
	private class Messages extends AbstractMap<String, String> {

		private ResourceBundle bundle() {
			return ResourceBundle.getBundle("messages", getLocale());
		}

		@Override
		public String get(Object key) {
			return bundle().containsKey((String) key) ? bundle().getString((String) key) : (String) key;
		}

		@Override
		public Set<Entry<String, String>> entrySet() {
			Map<String, String> all = new LinkedHashMap<>();
			for (String key : bundle().keySet()) {
				all.put(key, bundle().getString(key));
			}
			return all.entrySet();
		}
	}

	/** A DataSource on the persistence unit's database (what java:/leanDatasource names on JBoss). */
	public DataSource getDataSource() {
		Map<?, ?> properties = emf.unwrap(SessionFactoryImplementor.class).getServiceRegistry()
				.getService(ConfigurationService.class).getSettings(); // unlike emf.getProperties(), not masked
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL((String) properties.get("javax.persistence.jdbc.url"));
		ds.setUser((String) properties.get("javax.persistence.jdbc.user"));
		ds.setPassword((String) properties.get("javax.persistence.jdbc.password"));
		return ds;
	}

	String requestParameter(String name) {
		return ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest())
				.getParameter(name);
	}

	// ---- requests

	/**
	 * Runs one request: its own EVENT context, FacesContext and transaction (committed at the end, rolled
	 * back and printed on an exception, which is then thrown on). Afterwards the faces messages are printed
	 * and a response body is saved under the name its Content-disposition gives.
	 */
	public <T> T request(Map<String, String> parameters, Callable<T> work) throws Exception {
		current = this;
		MockHttpServletRequest request = new MockHttpServletRequest(httpSession) {
			@Override
			public StringBuffer getRequestURL() { // the mock has none
				return new StringBuffer("http://localhost:8080").append(getRequestURI());
			}
		};
		request.setPathElements("/lean", "/script.seam", null, null);
		parameters.forEach(request::addParameter);
		MockHttpServletResponse response = new MockHttpServletResponse();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		response.setOutputStream(new MockServletOutputStream(body));
		MockFacesContext12 facesContext = new MockFacesContext12(
				new MockExternalContext12(servletContext, request, response));
		facesContext.setApplication(application);
		UIViewRoot viewRoot = new UIViewRoot();
		viewRoot.setViewId("/script");
		viewRoot.setLocale(getLocale());
		facesContext.setViewRoot(viewRoot);
		set(ScopeType.EVENT, "facesContext", facesContext);
		EntityTransaction transaction = em.getTransaction();
		try {
			transaction.begin();
			T result = work.call();
			transaction.commit();
			return result;
		} catch (Exception e) {
			if (transaction.isActive()) {
				transaction.rollback();
			}
			Throwable root = e;
			while (root.getCause() != null && root.getCause() != root) {
				root = root.getCause();
			}
			out.println("error: " + root);
			throw e;
		} finally {
			destroyAll(contexts.get(ScopeType.EVENT));
			for (ScopeType scope : LOOKUP_ORDER) {
				for (Object value : contexts.get(scope).values()) {
					if (value instanceof DataModel) {
						((DataModel) value).setRowIndex(-1); // as a table does after the click it handled
					}
				}
			}
			for (Iterator<?> ids = facesContext.getClientIdsWithMessages(); ids.hasNext();) {
				String id = (String) ids.next();
				for (Iterator<?> messages = facesContext.getMessages(id); messages.hasNext();) {
					out.println("message" + (id == null ? "" : " [" + id + "]") + ": "
							+ ((FacesMessage) messages.next()).getSummary());
				}
			}
			if (body.size() > 0) {
				String disposition = response.getHeader("Content-disposition");
				String file = disposition.replaceAll(".*filename=\"?([^\";]*)\"?.*", "$1");
				Files.write(new File(downloads, file).toPath(), body.toByteArray());
				out.println("saved: " + file + " (" + body.size() + " bytes)");
			}
			facesContext.release();
		}
	}

	/** Evaluates one expression in a request of its own (see evaluate). */
	public Object eval(String expression) throws Exception {
		return request(Map.of(), () -> evaluate(expression));
	}

	// ---- EL

	/** Reads a value, or calls a method: #{a.b} is a method call when a has no property b; #{a.m(x)} calls m. */
	public Object evaluate(String expression) {
		ELContext context = elContext();
		try {
			return expressions.createValueExpression(context, expression, Object.class).getValue(context);
		} catch (PropertyNotFoundException e) {
			context = elContext();
			return expressions.createMethodExpression(context, expression, Object.class, new Class<?>[0])
					.invoke(context, new Object[0]);
		}
	}

	/** Sets a value as an input field would, converted by EL to the property's type. */
	public void assign(String expression, Object value) {
		ELContext context = elContext();
		ValueExpression target = expressions.createValueExpression(context, expression, Object.class);
		target.setValue(context, coerce(value, target.getType(context)));
	}

	Object coerce(Object value, Class<?> type) {
		if (value instanceof String && type == java.util.Date.class) {
			// a date field's converter (f:convertDateTime) on the page: yyyy-MM-dd
			try {
				return new java.text.SimpleDateFormat("yyyy-MM-dd").parse((String) value);
			} catch (java.text.ParseException e) {
				throw new ELException(e);
			}
		}
		if (value != null && !(value instanceof List) && type == List.class) {
			// a multi-select (h:selectManyListbox) on the page: the chosen values, here separated by commas
			String values = value.toString();
			return values.isEmpty() ? new ArrayList<>() : Arrays.asList(values.split("\\s*,\\s*"));
		}
		return value == null ? null : expressions.coerceToType(value, type);
	}

	/** A method m(a, b...) for a call with the given number of arguments, which EL 2.2 does not pack itself. */
	private static Method varArgsMethod(Object base, String name, int arguments) {
		for (Method m : base.getClass().getMethods()) {
			if (m.getName().equals(name) && m.isVarArgs() && arguments >= m.getParameterCount() - 1) {
				return m;
			}
		}
		return null;
	}

	/** Of several methods m(...) with as many parameters as arguments, the one whose types take them (as JBoss EL picks). */
	private static Method overload(Object base, String name, Object[] params) {
		List<Method> candidates = Arrays.stream(base.getClass().getMethods())
				.filter(m -> m.getName().equals(name) && m.getParameterCount() == params.length).collect(Collectors.toList());
		for (Method m : candidates.size() > 1 ? candidates : List.<Method>of()) {
			Class<?>[] t = m.getParameterTypes();
			if (java.util.stream.IntStream.range(0, t.length)
					.allMatch(i -> t[i].isPrimitive() || params[i] == null || t[i].isInstance(params[i]))) {
				return m;
			}
		}
		return null;
	}

	/** Calls m with its trailing arguments packed into the array its last parameter takes. */
	private static Object callVarArgs(Object base, Method m, Object[] params) {
		int fixed = m.getParameterCount() - 1;
		Object[] args = Arrays.copyOf(params, fixed + 1);
		Object rest = Array.newInstance(m.getParameterTypes()[fixed].getComponentType(),
				params.length - fixed);
		System.arraycopy(params, fixed, rest, 0, params.length - fixed);
		args[fixed] = rest;
		try {
			return m.invoke(base, args);
		} catch (ReflectiveOperationException e) {
			throw new ELException(e.getCause() == null ? e : e.getCause());
		}
	}

	/** The uploaded file that a RichFaces upload component hands to its listener: host:upload('path'). */
	public static UploadEvent upload(String path) throws IOException {
		File file = new File(path);
		return new UploadEvent(new UploadItem(file.getName(), Files.readAllBytes(file.toPath())));
	}

	/**
	 * The event of an a4j:support in an input field, handed to its actionListener: host:inputEvent('text')
	 * comes from a component whose parent is the field, holding the text as its submitted value.
	 */
	public static javax.faces.event.ActionEvent inputEvent(String submitted) {
		javax.faces.component.html.HtmlInputText input = new javax.faces.component.html.HtmlInputText();
		input.setSubmittedValue(submitted);
		javax.faces.component.UICommand support = new javax.faces.component.UICommand();
		input.getChildren().add(support);
		return new javax.faces.event.ActionEvent(support);
	}

	private ELContext elContext() {
		return new ELContext() {
			private final Map<String, ValueExpression> variables = new HashMap<>();

			@Override
			public ELResolver getELResolver() {
				return resolver;
			}

			@Override
			public FunctionMapper getFunctionMapper() {
				return new FunctionMapper() {
					@Override
					public Method resolveFunction(String prefix, String localName) {
						try {
							return "host".equals(prefix) && ("upload".equals(localName) || "inputEvent".equals(localName))
									? Container.class.getMethod(localName, String.class) : null;
						} catch (NoSuchMethodException e) {
							throw new IllegalStateException(e);
						}
					}
				};
			}

			@Override
			public VariableMapper getVariableMapper() {
				return new VariableMapper() {
					@Override
					public ValueExpression resolveVariable(String variable) {
						return variables.get(variable);
					}

					@Override
					public ValueExpression setVariable(String variable, ValueExpression expression) {
						return variables.put(variable, expression);
					}
				};
			}
		};
	}

	/** Top-level names of EL: context variables, factories and components (made on demand). */
	private class NamesResolver extends ELResolver {

		@Override
		public Object getValue(ELContext context, Object base, Object property) {
			if (base != null) {
				return null;
			}
			context.setPropertyResolved(true);
			return lookup(property.toString(), true);
		}

		@Override
		public Class<?> getType(ELContext context, Object base, Object property) {
			return null;
		}

		@Override
		public void setValue(ELContext context, Object base, Object property, Object value) {
		}

		@Override
		public boolean isReadOnly(ELContext context, Object base, Object property) {
			return false;
		}

		@Override
		public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
			return null;
		}

		@Override
		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return base == null ? String.class : null;
		}
	}
}
