/*
 * Keeps the chosen product's id for the conversation. ProductDetailsManagerAction reads this id to
 * decide which product to load.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("productSelection")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ProductSelectionAction
		implements ProductSelection {

	private Long productId;

	@In
	private EntityManager em;

	public Long getProductId() {
		return productId;
	}

	public void setProductId(Long productId) {
		this.productId = productId;
	}

	public String select(Product selectedProduct) {
		// A null product clears the selection, and the returned outcome "productSelected" is the
		// same one the details manager returns.
		productId = (selectedProduct != null)?selectedProduct.getId():null;
		return "productSelected";
	}

	@Remove
	@Destroy
	public void remove() {
	}
}
