package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.util.Vector;

/** converts isotopics into keywords for use as mixtures
*/

class Mix {
   static LimitedPrintStream out = new LimitedPrintStream( System.out);
   Vector<Isotope> isotopes = new Vector<Isotope>();

   public static void main( String[] args) {
      try {
         new Mix();
      } catch ( Exception e) {
         e.printStackTrace( System.out );
      }
   }

   Mix() throws Exception {
      // The arrays from iso.dat are parallel and indexed together, so each must have at least as
      // many entries as "sym".
      Koffi kof = new Koffi( "iso.dat");
      // Read
      String[] sym = kof.readStrings( "sym");
      int[] zzaaa = kof.readInts( "zzaaa");
      double[] atompc = kof.readDoubles( "atompc");
      double[] awt = kof.readDoubles( "awt");
      double[] wtpc = kof.readDoubles( "wtpc");
      for ( int i=0; i < sym.length; i++) {
         Isotope ii = new Isotope ( sym[ i], zzaaa[ i], awt[ i], atompc[ i], wtpc[ i]);
         isotopes.add( ii);
         ii.print();
      }
      mix();
   }


/** Inserts a blank before each uppercase character.
@param s a mixed case string.
@return the string with blanks before the uppercase characters.
*/
   String addBlanks( String s) {
      StringBuffer ret = new StringBuffer();
      for ( int i = 0; i < s.length(); i++) {
         // Only A to Z count as uppercase; "LowCarbonSteel" becomes " Low Carbon Steel".
         if ( s.charAt( i) >= 'A' && s.charAt( i) <= 'Z') ret.append( " ");
         ret.append( s.charAt( i));
      }
      return ret.toString();
   }


/** Reads the mixtures in mix.inp and prints one Mxx card for each.
*/
   void mix() throws Exception {
      Koffi kof = new Koffi( "mix.inp");
      String[] ss = new String[ kof.nKeyword()];
      for ( int i = 0; i < ss.length; i++) {
         String key = kof.keyword( i);
         out.ffln( "c " + addBlanks( key));
         int ln = 0;    // length of current line
         String[] data = kof.readStrings( key);    // string data
         // The first entry chooses atom or weight amounts. The rest come in element/amount pairs,
         // and the element must be lowercase to match Isotope.element.
         if ( data[ 0].toLowerCase().startsWith( "a")) {
             // atom ratios
            out.ff( "Mxx  ");
            ln = 5;
            int maxln = 80;    // maximum line length
            // j steps by two, over each element/amount pair.
            for ( int j = 1; j < data.length; j++, j++) {
               for ( int k = 0; k < isotopes.size(); k++) {
                  Isotope kk = isotopes.get( k);
                  // Every isotope of the named element gets its own entry; an element with no
                  // isotopes in iso.dat prints nothing.
                  if ( kk.element.compareTo( data[ j]) == 0) {
                     // Example: atompc 99.2742 with amount 2 gives 198.5484.
                     double val = kk.atompc *
                     Double.parseDouble( data[ j + 1]);
                     // Each entry is 18 characters wide. The first line starts at 5, so 5 + 4 × 18
                     // = 77 fits and a fifth entry (95) wraps. A continuation line starts at 5 +
                     // 18 = 23 for the entry that caused the wrap.
                     ln += 18;
                     if ( ln > maxln) {
                        out.ff( "\n     ");
                        ln = 23;
                     }
                     out.ff( " @iiii @ff.ffffff ", kk.zzaaa, val);
                  }     // match this isotopic
               }        // isotopes loop
            }           // data loop
            out.ffln( "");
         } else if ( data[ 0].toLowerCase().startsWith( "w")) {
             // weight ratios
            out.ff( "Mxx  ");
            ln = 5;
            int maxln = 80;    // maximum line length
            for ( int j = 1; j < data.length; j++, j++) {
               for ( int k = 0; k < isotopes.size(); k++) {
                  Isotope kk = isotopes.get( k);
                  if ( kk.element.compareTo( data[ j]) == 0) {
                     // The minus sign is the only thing that sets weight entries apart from atom
                     // entries on the printed card. Example: wtpc 50 with amount 20 gives -10.
                     double val = -kk.wtpc * Double.parseDouble( data[ j + 1]) / 100.00;
                     ln += 18;
                     if ( ln > maxln) {
                        out.ff( "\n     ");
                        ln = 23;
                     }
                     out.ff( " @iiii @ff.ffffff ", kk.zzaaa, val);
                  }     // match this isotopic
               }        // isotopes loop
            }           // data loop
            out.ffln( "");
         } else throw new Exception( " Do not understand entry " + data[ 0] + " in mixture " + key);
      }
   }


/** Record for one isotope.
*/
   class Isotope {
      String symbol;    //     The symbol of an iostope
      int zzaaa;           // ZZAAA
      double awt;       //     ATOMIC WEIGHT (a.m.u.)
      double atompc;    //     PERCENT (atom %)
      // element and a are calculated from the symbol
      String element;
      double wtpc;     //    WEIGHT PERCENT (wt %)
      int a;

/** Creates one record based on the input data.
*/
      Isotope( String sym, int z, double aat, double apc, double wpc) {
         symbol = new String( sym);
         // The symbol must have the form "element-A", e.g. "U-235" gives element "u" and a = 235;
         // without a "-", substring throws.
         element = symbol.substring( 0, symbol.indexOf( "-")).toLowerCase();
         a = Integer.parseInt( symbol.substring( symbol.indexOf( "-") + 1));
         zzaaa = z;
         awt = aat;
         atompc = apc;
         wtpc = wpc;
      }

/** Calculates the wt% for this isotope within its element.
@return double data which contains the weight percent.
*/
      double calcWtpc() {
         double sum = 0.000;
         // Sums over every loaded isotope of the same element, so the result is only complete once
         // iso.dat is fully read. A zero sum gives an infinite or NaN result.
         for ( int i = 0; i < isotopes.size(); i++) {
            Isotope ii = isotopes.get( i);
            if ( ii.element.compareTo( element) == 0) sum += ii.atompc * ii.awt;
         }
         return atompc * awt / sum * 100.00;
      }

/** Prints information to standard out.
*/
      void print() {
         out.ffln ("  @sssssss @s @ii @iiii @ff.ffffff @ff.ffffff @ff.ffffff ",
            symbol, element, a, zzaaa, awt, atompc, wtpc) ;
      }

   }
}
