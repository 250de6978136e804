/*
 * Reads a whole text file of keyword assignments once, in the constructor, into parallel lists of
 * keywords and their value tokens, with a lower-cased index for lookups. Every read method goes
 * through that index, so lookups ignore case. The typed readers come in two forms: required forms
 * throw when the key is absent or has too few values, and forms with a default return it when the
 * key has no values.
 */
package Neptune.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/** Keyword reader for files of the form "key = v1 v2 ...".
 *  Values may carry on over the following lines until the next keyword line.
 *  Lines before the first keyword are ignored. Lookup ignores case.
 */
public class Koffi{
    public Vector<String> Keyword = new Vector<String>();
    /**
     * values.get(i) holds the tokens of Keyword.get(i), and the two lists always grow together.
     */
    Vector<Vector<String>> values = new Vector<Vector<String>>();
    /**
     * Maps each lower-cased keyword to the first position at which it appears.
     */
    HashMap<String,Integer> index = new HashMap<String,Integer>();

    public Koffi(String file) throws IOException{
	BufferedReader in = new BufferedReader(new FileReader(file));
	try{
	    Vector<String> current = null;
	    String line;
	    while((line = in.readLine()) != null){
		String[] tok = line.trim().split("\\s+");
		// A blank line splits into one empty token and is skipped.
		if(tok[0].length() == 0) continue;
		int eq = line.indexOf('=');
		String key = eq > 0 ? line.substring(0, eq).trim() : "";
		// A keyword is one word left of the first '='. For "x y = 3" the left side has two words,
		// and a line starting with '=' has none, so both lines are taken as continuation values,
		// '=' included.
		if(key.length() > 0 && key.split("\\s+").length == 1){
		    current = new Vector<String>();
		    Keyword.add(key);
		    values.add(current);
		    // A repeated keyword is still added to Keyword, but lookups find its first occurrence,
		    // also when only the case differs.
		    index.putIfAbsent(key.toLowerCase(), Keyword.size() - 1);
		    line = line.substring(eq + 1);
		    tok = line.trim().split("\\s+");
		    // "a =" alone makes a keyword with no values, and later lines can still add values to
		    // it.
		    if(tok[0].length() == 0) continue;
		}
		if(current == null) continue;
		for(String t : tok) current.add(t);
	    }
	} finally {
	    in.close();
	}
    }
    public int nKeyword(){
	return Keyword.size();
    }
    public String keyword(int i){
	return Keyword.get(i);
    }
    /** Keywords that start with prefix (ignoring case), in file order. */
    public String[] startsWith(String prefix){
	Vector<String> v = new Vector<String>();
	for(String k : Keyword){
	    if(k.toLowerCase().startsWith(prefix.toLowerCase())) v.add(k);
	}
	return v.toArray(new String[0]);
    }
    /** Number of values of key, 0 when it is absent. */
    public int count(String key){
	Integer i = index.get(key.toLowerCase());
	return i == null ? 0 : values.get(i).size();
    }
    Vector<String> tokens(String key) throws KoffiKeywordNotFound{
	Integer i = index.get(key.toLowerCase());
	if(i == null) throw new KoffiKeywordNotFound(key);
	return values.get(i);
    }
    public String[] readStrings(String key) throws KoffiKeywordNotFound{
	return tokens(key).toArray(new String[0]);
    }
    public String[] readStrings(String key, int n) throws Exception{
	Vector<String> v = tokens(key);
	// Values past n are ignored; fewer than n raise a plain Exception, not KoffiKeywordNotFound.
	if(v.size() < n){
	    throw new Exception("Keyword " + key + " has " + v.size() + " values, " + n + " needed");
	}
	return v.subList(0, n).toArray(new String[0]);
    }
    public String readString(String key) throws Exception{
	return readStrings(key, 1)[0];
    }
    public String readString(String key, String def) throws Exception{
	// count is 0 both for an absent key and for a key with no values, so either case gives the
	// default.
	return count(key) == 0 ? def : readString(key);
    }
    public int readInt(String key) throws Exception{
	return Integer.parseInt(readString(key));
    }
    public int readInt(String key, int def) throws Exception{
	return count(key) == 0 ? def : readInt(key);
    }
    public double readDouble(String key) throws Exception{
	return Double.parseDouble(readString(key));
    }
    public double readDouble(String key, double def) throws Exception{
	return count(key) == 0 ? def : readDouble(key);
    }
    public int[] readInts(String key) throws Exception{
	return readInts(key, tokens(key).size());
    }
    public int[] readInts(String key, int n) throws Exception{
	String[] s = readStrings(key, n);
	int[] r = new int[n];
	for(int i=0;i<n;i++) r[i] = Integer.parseInt(s[i]);
	return r;
    }
    public double[] readDoubles(String key) throws Exception{
	return readDoubles(key, tokens(key).size());
    }
    public double[] readDoubles(String key, int n) throws Exception{
	String[] s = readStrings(key, n);
	double[] r = new double[n];
	for(int i=0;i<n;i++) r[i] = Double.parseDouble(s[i]);
	return r;
    }
}
