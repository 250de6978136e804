/*
 * Re-bins a tabulated distribution onto a new set of group bounds, reading the mode, newgroups, si
 * and sp from the input file named in the first argument. main checks that newgroups strictly
 * increases and that si and sp have equal length, then picks histogram or linear rebinning from
 * the mode. It prints the new bounds and the rebinned values. histogram() and linear() work only
 * on the static arrays, so main must fill them first. A second argument "double" prints every
 * value twice.
 */
package Neptune.MCNP;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

public class Histogram {
  static String mode;
  static double[] newgroups,si,sp;
  static int HISTOGRAM = 0,LINEAR = 1, type;
  static LimitedPrintStream out = new LimitedPrintStream(System.out);
  static boolean doubleIt = false;
  public static void  main (String args[]){
    try{
      System.out.println(" Input file is "+args[0]);
      if (args.length>1) if (args[1].compareTo("double")==0) doubleIt = true;
      Koffi koffi = new Koffi(args[0]);
      // read mode
      mode = koffi.readString("mode");
      System.out.println(" Mode is "+mode);
      // read newgroups;
      newgroups = koffi.readDoubles("newgroups");
      // read si,sp
      si = koffi.readDoubles("si");
      sp = koffi.readDoubles("sp");
      // verify newgroups
      for (int i=1;i<newgroups.length;i++){
        if (newgroups[i]<=newgroups[i-1]) throw new Exception(" NEWGROUPS must increase");
      }
      // verify si,sp length
      if (si.length!=sp.length) throw new Exception(" Length of SI ("
          +si.length+") does not match length of SP ("+sp.length+")");
      // set type
      if (mode.toLowerCase().startsWith("h")){
        // Only the first letter counts, in any case: "h..." selects histogram and "a..." linear;
        // any other mode ends the run through the catch below.
        type = HISTOGRAM;
      } else if(mode.toLowerCase().startsWith("a")){
        type = LINEAR;
      } else throw new Exception("mode "+mode+" is not recognized");
      // now for the work
      if (type == HISTOGRAM){
        if(doubleIt){
          printoutdouble("SI H ",newgroups);
          printoutdouble("SP ",histogram());
        } else{
          printout("SI H ",newgroups);
          printout("SP ",histogram());        
        }
      }
      if (type==LINEAR){
        if(doubleIt){
          printoutdouble("DE ",newgroups);
          printoutdouble("DF ",linear());
        }else{
          printout("DE ",newgroups);
          printout("DF ",linear());          
        }
      }
    } catch (Exception e){
      System.out.println(e.toString());
      e.printStackTrace(out);
    }
  }
  static void printout(String entry, double[] newgroups) {
    // i tracks the output column and each value counts as 13 characters; once the next value would
    // pass column 80, the line wraps with a five-space indent and the count restarts at 5.
    out.print(entry);int i=entry.length();
    for (int j=0;j<newgroups.length;j++){
      i += 13;
      if(i>80) {out.print("\n     ");i=5;}
      out.ff("@.eeeeeeeee ",newgroups[j]);
    }
    out.println("");    
  }
  /**
   * Wraps lines like printout, but each value is written twice, and each copy counts separately
   * toward the 80-column limit.
   */
  static void printoutdouble(String entry, double[] newgroups){
    out.print(entry); int i=entry.length();
    for (int j=0;j<newgroups.length;j++){
      // 1st entry
      i += 13;
      if(i>80) {out.print("\n     ");i=5;}
      out.ff("@.eeeeeeeee ",newgroups[j]);
      // 2nd entry
      i += 13;
      if(i>80) {out.print("\n     ");i=5;}
      out.ff("@.eeeeeeeee ",newgroups[j]);
    }      
    out.println("");    
  }
  static double[] histogram(){
    double[] newdata = new double[si.length+newgroups.length];
    double x0,y0;
    x0 = 0.; // always start with 0
    // Turns sp into a density by dividing each entry by its interval width si[i]-si[i-1], leaving
    // sp[0] unchanged; this changes the static array in place, so a second call would divide
    // again.
    for (int i=1;i<sp.length;i++){
      sp[i] = sp[i]/(si[i]-si[i-1]);
    }
    int i,j,k; // newgroups, si, newdata counters
    i = j = k = 0;
    double[] RET = new double[newgroups.length]; // return data
    // Merges si and newgroups as two sorted lists; each merged point closes a slice from the
    // previous one, and width times the density of the si interval holding it is added to group i.
    // Example: densities sp={0,2,4} on si={0,1,2} with newgroups={0.5,2} give RET={1, 1+4} =
    // {1,5}.
    while (j<si.length || i<newgroups.length){ 
      // put x0,y0 into new array, 
      // sum rectangles to new array
      if (j<si.length && si[j]<newgroups[i]){ 
        // law of the excluded middle: one factor must be true
        newdata[k] = si[j];
        y0 = sp[j];
        System.out.println(" A  value "+k+" is "+newdata[k]+" "+y0);
        if (k>0) {
          RET[i] = RET[i] + y0*(newdata[k]-newdata[k-1]);
          System.out.println("   ret   "+i+" "+RET[i]);
        }
        k++;j++;
      } else { // incremment newgroups
        newdata[k] = newgroups[i];
        if (j<si.length){
          y0 = sp[j];			
        } else {
          y0 = 0.;
        };
        System.out.println(" B  value "+k+" is "+newdata[k]+" "+y0);
        if (k>0) {
          RET[i] = RET[i] + y0*(newdata[k]-newdata[k-1]);
          System.out.println("   ret   "+i+" "+RET[i]);      
        }
        k++; i++;
        // Needed because the loop condition can still hold while j<si.length, and newgroups[i]
        // would then be read past its end.
        if (i==newgroups.length)break;
      }
      // note: can increment one index or the other
    }//end of while
    return RET; 
  }

  /**
   * Returns the area under the straight lines through the (si,sp) points per new group, divided by
   * the group width; RET[0] has no lower bound in newgroups, so it stays a total.
   */
  static double[] linear() {
    double[] newdata = new double[si.length+newgroups.length];
    double x0,y0,y1;
    x0 = 0.; // always start with 0
    y1=0;
    // compute m and b interpolation factors
    double[] b = new double[sp.length]; 
    // m and b are the slope and intercept of the line from point i-1 to point i; index 0 is flat
    // at sp[0] and is used below si[0].
    double[] m = new double[sp.length];
    m[0] = 0.;
    b[0] = sp[0]; //y0
    for (int i=1;i<sp.length;i++){
      m[i] = sp[i]-sp[i-1];
      m[i] = m[i]/(si[i]-si[i-1]);
      b[i] = sp[i-1] - m[i]*si[i-1];
    }
    int i,j,k; // newgroups, si, newdata counters
    i = j = k = 0;
    double[] RET = new double[newgroups.length]; // return data
    // Same merge as histogram(), but y1 keeps the value at the previous merged point, so each
    // slice adds 0.5*(y0+y1)*width. Example: si={0,2}, sp={0,4}, newgroups={1,2} add 1 to group 0
    // and 3 to group 1.
    while(j<si.length || i<newgroups.length){ // algorithm to fill new array
      if (j<si.length && si[j] < newgroups[i]){
        // law of the excluded middle: one is true
        // put x0,y0 into new array.
        // compute area of trapezoid 
        newdata[k] = si[j];
        y0 = b[j]+m[j]*newdata[k]; 
        System.out.println(" A  value "+k+" is "+newdata[k]+" "+y0);
        if(k>0){
          RET[i] = RET[i]+0.5*(y0+y1)*(newdata[k]-newdata[k-1]);
          System.out.println("                            ret   "+i+" "+RET[i]);	
        }
        y1 = y0; k++; j++;
      } else{ // increment newgroups index
        newdata[k] = newgroups[i];
        if(j<si.length){
          y0 = b[j]+m[j]*newdata[k];
        } else{
          // Past the last si point both slice ends are zeroed, so the slice adds nothing.
          y0 = 0.; 
          y1 = 0.;
        };
        System.out.println(" B  value "+k+" is "+newdata[k]+" "+y0);          
        if(k>0) {
          RET[i] = RET[i]+0.5*(y0+y1)*(newdata[k]-newdata[k-1]);
          System.out.println("                            ret   "+i+" "+RET[i]);
        }
        y1 = y0; k++; i++;
        if(i==newgroups.length) break;
      }  
    }
    // divide by group widths
    for (int ii=1;ii<RET.length;ii++) RET[ii] = RET[ii]/(newgroups[ii]-newgroups[ii-1]);
    return RET;
  }

}
