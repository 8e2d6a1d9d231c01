/*
 * Keeps a registry of PTZ nodes keyed by token; getNodes hands out the wrapper as a read-only
 * indexed view, while registration and removal write through to its backing map.
 */
package nl.zendefen.mms.core.workerextensions.ptz;

import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;

public class PTZController {
	private MapWrapper<String, IPTZNode> nodes;
	
	public PTZController() {
		nodes = new MapWrapper<>();
	}
	
	public IReadOnlyIndexedCollection<String, IPTZNode> getNodes() {
		return nodes;
	}
	
	/**
	 * The key is the node token, since registerNode stores nodes under getToken(), not getName().
	 */
	public boolean hasNode(String name) {
		return this.nodes.containsKey(name);
	}
	
	/**
	 * A null node throws NullPointerException. A second node with a token already present returns
	 * false and leaves the first one registered.
	 */
	public boolean registerNode(IPTZNode node) {
		Objects.requireNonNull(node);
		
		String node_name = node.getToken();
		if(this.nodes.containsKey(node_name))
		{
			// A node with the specified name (token) already exists.
			return false;
		}
		
		this.nodes.getMap().put(node_name, node);
		
		return true;
	}
	
	/**
	 * Returns false for an unknown token, letting callers tell a no-op from an actual removal.
	 */
	public boolean unregisterNode(String token) {
		if(!this.nodes.containsKey(token))
		{
			return false;
		}
		
		this.nodes.getMap().remove(token);
		return true;
	}
}
