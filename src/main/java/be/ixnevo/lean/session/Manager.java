/*
 * Generic contract for a manager of entities of type T, tracking a current and a selected entity
 * and an action string, with edit, save, add, create, delete and cancel operations.
 */
package be.ixnevo.lean.session;

public interface Manager<T> {

	String getManagedEntityName();

	void edit();

	void save();

	void add();

	void create();

	void delete();

	void cancel();

	String getAction();

	T getSelected();

	T getCurrent();

	void setCurrent(T current);

	void remove();

}
