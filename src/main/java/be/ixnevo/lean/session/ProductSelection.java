/*
 * Contract for the conversation-scoped id of the product the user has chosen.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;

import javax.ejb.Local;

@Local
public interface ProductSelection {
	Long getProductId();

	void setProductId(Long productId);

	String select(Product selectedProduct);
	
	void remove();
}
