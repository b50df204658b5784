/**
 * Provides level resource locations.
 *
 */
public interface ResourcePathProvider {

	String getResourcePath();
}
