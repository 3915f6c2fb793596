/*
 * Conversation-scoped manager for products, built on AbstractManager, which supplies current, em
 * and the base create flow. Each new product is tied to the injected project before the inherited
 * create runs, and versions are fetched by product id.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Version;

import java.util.List;

import javax.ejb.Stateful;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("productManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ProductManagerAction extends AbstractManager<Product> implements ProductManager {

	@In
	private Project project;
	
	@In(create=true)
	private Factories factories;
	
	public String getManagedEntityName() {
		return "Product";
	}
	
	@Override
	protected Product newInstance() {
		return new Product();
	}
	
	@Override
	public void create() {
		// The project is set first so the product already belongs to it when the inherited create
		// handles it.
		current.setProject(project);
		super.create();
	}
	
	public Product getSelected() {
		return factories.getProductWithNotDefinedSelected();
	}
	
	public List<Version> getVersions(Product product) {
		return em.createNamedQuery("Version.findByProduct").setParameter("productId", product.getId()).getResultList();
	}
	
}
