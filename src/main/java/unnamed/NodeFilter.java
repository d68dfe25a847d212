package unnamed;

/**
 * Weighs the nodes of a NodeList: 0 rejects a node, a larger weight sorts it later.
 */
public interface NodeFilter {
    /**
     * Must return 0 to reject a node; kept nodes are ordered by their weight.
     */
    int getWeight(Node node);
}
