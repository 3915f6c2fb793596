/*
 * Local view of a burn-down chart for one product, selected by id, giving chart sizes per product
 * and a calculated velocity as a number and as text.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;

import javax.ejb.Local;

@Local
public interface ProductBurnDownChart extends BurnDownChart
{
	Product getProduct();
    
    int getWidth(long productId);
    
    int getHeight(long productId);
    
    Long getProductId();

    void setProductId(Long productId);

	double getCalculatedVelocity();

	String getCalculatedVelocityString();
    
}
