/*
 * Prints lines built from picture templates: picture flattens the arguments and walks the
 * template, and for each '@' field found by fieldEnd it hands the next argument to field, which
 * formats it to the field's width. Both constructors autoflush, and ff also flushes because it
 * ends no line.
 */
package Neptune.io;

import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

/** PrintStream with Fortran-like picture formatting.
 *  ff and ffln take a template in which each field is '@' followed by a run
 *  of one letter (i, f, e, a or s), with at most one '.' for f and e. A field
 *  takes exactly as many columns as its template, '@' included; all other
 *  text is copied. Without arguments the template is printed as it stands;
 *  with arguments but no '@' field it goes to String.format.
 */
public class LimitedPrintStream extends PrintStream{
    public LimitedPrintStream(OutputStream os){
	super(os, true);
    }
    public LimitedPrintStream(String fileName) throws FileNotFoundException{
	super(new FileOutputStream(fileName), true);
    }
    /** Format and print with no line end. */
    public void ff(String template, Object... args){
	print(picture(template, args));
	flush();
    }
    /** Format and print, then end the line. */
    public void ffln(String template, Object... args){
	print(picture(template, args));
	println();
    }
    /** Fill the '@' fields of template with args, left to right. */
    public static String picture(String template, Object... args){
	// With no arguments, even '@' fields stay literal text.
	if(args == null || args.length == 0) return template;
	ArrayList<Object> list = new ArrayList<Object>();
	for(Object a : args){
	    if(a != null && a.getClass().isArray()){
		// Array elements become separate arguments, so an int[3] fills three fields.
		for(int i=0;i<Array.getLength(a);i++) list.add(Array.get(a,i));
	    } else list.add(a);
	}
	if(template.indexOf('@') < 0) return String.format(template, list.toArray());
	StringBuilder sb = new StringBuilder();
	int next = 0;
	int i = 0;
	while(i < template.length()){
	    char c = template.charAt(i);
	    int end = fieldEnd(template, i);
	    if(c != '@' || end == i+1){
		sb.append(c);
		i++;
		continue;
	    }
	    String field = template.substring(i, end);
	    // A field with no argument left is filled with blanks to its width, and extra arguments
	    // are ignored.
	    Object arg = next < list.size() ? list.get(next) : null;
	    next++;
	    sb.append(field(field, arg));
	    i = end;
	}
	return sb.toString();
    }
    /** End of the field that starts at i, or i+1 when none starts there. */
    static int fieldEnd(String t, int i){
	if(t.charAt(i) != '@') return i+1;
	int j = i+1;
	char letter = 0;
	boolean dot = false;
	while(j < t.length()){
	    char c = t.charAt(j);
	    // The dot may come before the letter, as in "@.fff", but only once and never in i, a or s
	    // fields; a different letter ends the field, so "@iif" is the field "@ii" followed by the
	    // text "f".
	    if(c == '.' && !dot && letter != 'a' && letter != 's' && letter != 'i'){
		dot = true;
	    } else if(letter == 0 && "ifeas".indexOf(c) >= 0){
		letter = c;
	    } else if(c != letter){
		break;
	    }
	    j++;
	}
	// An '@' not followed by a field letter, as in "a@b", is copied as it stands.
	if(letter == 0) return i+1;
	return j;
    }
    static String field(String field, Object arg){
	int w = field.length();
	String body = field.substring(1);
	char type = body.replace(".", "").charAt(0);
	int dotAt = body.indexOf('.');
	// d counts the template characters after the dot: "@ff.ff" has width 6 and d 2, so 3.14159
	// prints as "  3.14".
	int d = dotAt < 0 ? 0 : body.length() - dotAt - 1;
	if(arg == null) return pad("", w, false);
	switch(type){
	case 'i':
	    return String.format("%" + w + "d", ((Number)arg).longValue());
	case 'f':{
	    double v = ((Number)arg).doubleValue();
	    if(dotAt < 0) return String.format("%" + w + ".0f", v);
	    if(d == 0) return String.format("%#" + w + ".0f", v);
	    String s = String.format("%." + d + "f", v);
	    // A leading dot lets the zero go when space is short: "@.ff" prints -0.5 as "-.50" in 4
	    // columns.
	    if(dotAt == 0 && s.length() > w) s = dropLeadingZero(s);
	    return pad(s, w, true);
	}
	case 'e':{
	    double v = ((Number)arg).doubleValue();
	    // Four of the d columns are taken by the exponent part, so "@.eeeeeee" (width 9, d 7)
	    // keeps m 3, and 1234.5 prints as 0.123E+04.
	    int m = Math.max(d - 4, 0);
	    if(dotAt == 0) return pad(fortranE(v, m), w, true);
	    return String.format("%" + w + "." + m + "E", v);
	}
	default:
	    return pad(String.valueOf(arg), w, false);
	}
    }
    static String dropLeadingZero(String s){
	if(s.startsWith("0.")) return s.substring(1);
	if(s.startsWith("-0.")) return "-" + s.substring(2);
	return s;
    }
    /** Fortran Ew.m: mantissa in [0.1,1) with m digits. */
    static String fortranE(double v, int m){
	if(v == 0 || Double.isNaN(v) || Double.isInfinite(v)){
	    // Zero prints as 0.000E+00 for m 3, while NaN and infinities are printed by %f with no
	    // exponent.
	    return String.format("%." + m + "f", v) + (v == 0 ? "E+00" : "");
	}
	String s = String.format("%." + (Math.max(m,1) - 1) + "E", v);
	int e = s.indexOf('E');
	String mant = s.substring(0, e).replace(".", "");
	// The Java format has one digit before the point, so moving the point in front raises the
	// exponent by one: 1.23E+03 becomes .123 with exponent 4.
	int exp = Integer.parseInt(s.substring(e+1)) + 1;
	boolean neg = mant.startsWith("-");
	if(neg) mant = mant.substring(1);
	mant = mant.substring(0, Math.min(m, mant.length()));
	String ex = String.format("%s%02d", exp < 0 ? "-" : "+", Math.abs(exp));
	return (neg ? "-." : "0.") + mant + "E" + ex;
    }
    static String pad(String s, int w, boolean right){
	StringBuilder sb = new StringBuilder();
	// There is no truncation: text longer than w is returned whole and widens the line.
	for(int i=s.length();i<w;i++) sb.append(' ');
	return right ? sb + s : s + sb;
    }
}
