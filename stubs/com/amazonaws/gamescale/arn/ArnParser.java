// Stand-in for the maker's library type of the same name, with only the members this program calls.
package com.amazonaws.gamescale.arn;

/**
 * Parses ARNs of the form arn:partition:service:region:account:resource.
 */
public class ArnParser {
    private static final String PREFIX = "arn";
    private static final String GAMELIFT = "gamelift";
    private static final int PARTS = 6;

    public ArnParser() {
    }

    /**
     * True for an ARN of the gamelift service with a partition and a resource; the region and the
     * account may be empty. The resource may itself hold colons.
     */
    public boolean isGameLiftArn(String arn) {
        if (arn == null) {
            return false;
        }
        final String[] parts = arn.split(":", PARTS);
        return parts.length == PARTS
                && PREFIX.equals(parts[0])
                && !parts[1].isEmpty()
                && GAMELIFT.equals(parts[2])
                && !parts[5].isEmpty();
    }
}
