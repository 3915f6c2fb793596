/*
 * Local contract for managing products, adding a lookup of a product's versions.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Version;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ProductManager extends Manager<Product> {
	
	List<Version> getVersions(Product product);
	
}
