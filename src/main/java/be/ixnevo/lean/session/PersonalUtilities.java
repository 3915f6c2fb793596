/*
 * Local contract for recording changes to items and client requests as new states made on behalf
 * of the current person: copying states, dismissing, reactivating, opening a client request from
 * an item and advancing an item along its lane.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Client;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.ItemState;

import javax.ejb.Local;

@Local
public interface PersonalUtilities
{
	public ItemState createItemState(ItemState original);
	
	public ClientRequestState createCRState(ClientRequestState original);
	
	public ItemState dismissItem(ItemState previousState);

	public ItemState reactivateItem(ItemState previousState);
	
	public ClientRequestState dismissCR(ClientRequestState previousState);

	public void createAssociatedClientRequest(ItemState itemState, Client client);
	
	public ItemState goToNextState(ItemState previousState);

}
