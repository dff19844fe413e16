/*
 * Extends the JSON parser so that every parsed object tree has its "$ref" placeholders replaced by
 * the object that carries the matching "$id". Each public read lets the parent parse first, then
 * makes two passes: collectIds gathers every map that has an id, and resolveNode walks the tree
 * again and replaces reference maps in place. A referenced object becomes a shared instance
 * wherever it is referenced, so the result may be a graph rather than a tree.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceJsonMapper extends JsonParser {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> readMap(File file) throws JsonException {
		return resolveReferences(super.readMap(file));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> parse(String json) throws JsonException {
		return resolveReferences(super.parse(json));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> readMap(InputStream inputStream) throws JsonException {
		return resolveReferences(super.readMap(inputStream));
	}

	/**
	 * Replaces nodes holding a "$ref" by the node with the matching "$id".
	 * 
	 * @param map
	 *            map
	 * @return references resolved
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> resolveReferences(Map<String, Object> map) {
		// If the root map is itself a reference, the result is the target map, or null when no id
		// matches.
		return (Map<String, Object>) resolveNode(map, collectIds(map));
	}

	/**
	 * Resolves the references of the given node and its children.
	 * 
	 * @param node
	 *            node
	 * @param ids
	 *            ids
	 * @return resolved node
	 */
	@SuppressWarnings("unchecked")
	private Object resolveNode(Object node, Map<Integer, Map<String, Object>> ids) {
		if (node instanceof Map) {
			Map<String, Object> currentNode = (Map<String, Object>) node;
			if (currentNode.get("$ref") != null) {
				Integer refId = (Integer) currentNode.get("$ref");
				// The target map is returned as it is, without descending into it; it is resolved
				// at its own position in the tree. An id with no match yields null. Example:
				// {"$ref":3} becomes the very map that holds "$id":3.
				return ids.get(refId);
			}

			for (String key : currentNode.keySet()) {
				// Only the values of keys that are already present are replaced, so the key set
				// being iterated does not change.
				currentNode.put(key, resolveNode(currentNode.get(key), ids));
			}
		} else if (node instanceof List) {
			List<Object> currentNode = (List<Object>) node;
			for (int i = 0; i < currentNode.size(); i++) {
				currentNode.set(i, resolveNode(currentNode.get(i), ids));
			}
		}

		return node;
	}

	/**
	 * Collects all nodes holding an "$id" by that id.
	 * 
	 * @param node
	 *            node
	 * @return collected IDs
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<Integer, Map<String, Object>> collectIds(Object node) {
		Map<Integer, Map<String, Object>> ids = new HashMap();
		if (node instanceof Map) {
			Map<String, Object> currentNode = (Map<String, Object>) node;
			if (currentNode.get("$id") != null) {
				// The cast needs the parser to produce Integer ids; any other numeric type throws
				// ClassCastException.
				Integer id = (Integer) currentNode.get("$id");
				ids.put(id, currentNode);
			}

			for (Object value : currentNode.values()) {
				// Child results are merged after this node's own entry, so when an id repeats, the
				// map met last in traversal order wins.
				ids.putAll(collectIds(value));
			}
		} else if (node instanceof List) {
			List<Object> currentNode = (List<Object>) node;
			for (Object value : currentNode) {
				ids.putAll(collectIds(value));
			}
		}

		return ids;
	}

}
