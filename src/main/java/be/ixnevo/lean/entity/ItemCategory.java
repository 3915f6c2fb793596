/*
 * A category of items within a project. Categories form a tree: a root has no parent, and each
 * category holds its sub-categories, which are refreshed and removed along with it.
 */
package be.ixnevo.lean.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

@Entity
@Table(name = "ITEMCATEGORY", schema = "LEAN")
@SequenceGenerator(name = "ITEMCATEGORY_STORE", sequenceName = "LEAN.ITEMCATEGORY_SEQ")
@NamedQueries({
	@NamedQuery(name = "ItemCategory.findByProject",
		query = "SELECT c FROM ItemCategory c WHERE c.project.id = :projectId ORDER BY c.name"),
	// :prefix comes upper-cased and wrapped in %, so the name matches anywhere, ignoring case.
	@NamedQuery(name = "ItemCategory.findByProjectAndAutocomplete",
		query = "SELECT c FROM ItemCategory c WHERE c.project.id = :projectId AND upper(c.name) LIKE :prefix ORDER BY c.name"),
	@NamedQuery(name = "ItemCategory.findRootByProject",
		query = "SELECT c FROM ItemCategory c WHERE c.project.id = :projectId AND c.parent IS NULL ORDER BY c.name")
})
public class ItemCategory implements Serializable {

	private long id;
	private String name;
	private Project project;
	private ItemCategory parent;
	private Set<ItemCategory> subCategories = new HashSet<ItemCategory>(0);

	public ItemCategory() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ITEMCATEGORY_STORE")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "NAME", nullable = false)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PROJECT", nullable = false)
	@NotNull
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	// Null for a root category.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PARENT", nullable = true)
	public ItemCategory getParent() {
		return parent;
	}

	public void setParent(ItemCategory parent) {
		this.parent = parent;
	}

	// Refreshing or removing a category carries on to its whole sub-tree.
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "parent")
	public Set<ItemCategory> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(Set<ItemCategory> subCategories) {
		this.subCategories = subCategories;
	}
}
