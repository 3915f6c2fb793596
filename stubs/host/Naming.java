// Stands in for JBoss's JNDI naming service: the only name bound is java:/leanDatasource, a DataSource on
// the persistence unit's database. The container makes this the initial context factory.
package host;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class Naming implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "lookup":
						if ("java:/leanDatasource".equals(String.valueOf(args[0]))) {
							return Container.current().getDataSource();
						}
						throw new NameNotFoundException(String.valueOf(args[0]));
					case "close":
						return null;
					default:
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}
}
