/*
 * Carries the missing keyword in its message for failed Koffi lookups.
 */
package Neptune.io;

/** Thrown by Koffi when a keyword is not in the file. */
public class KoffiKeywordNotFound extends Exception{
    public KoffiKeywordNotFound(String key){
	super("Keyword not found: " + key);
    }
}
