/*
 * Reads the file "input" and prints numbered cell and surface lines for nested layers given as
 * pairs of material name and radius, starting at number first. Two fixed cells, 998 and 999, close
 * the geometry.
 */
package Neptune.MCNP;

import Neptune.io.Koffi;

public class Layer {

  public static void main (String[] args) {
    /*
     * parallel planes, thicknesses and materials.
     */
    try {
      Koffi koffi = new Koffi("input");
      int Ndata = koffi.count("data");
      int first = koffi.readInt("first");
      String[] data = koffi.readStrings("data", Ndata);
      int Nimportances = 0;
      try {
        Nimportances = koffi.count("importances");
      }catch(Exception e) { /* no importances in input file */}
      String[] imp = new String[1];
      double scale = 1;
      if (Nimportances > 0) {
        imp = koffi.readStrings("importances", Nimportances);
        // Importances are read as rows of ten fields, and the fourth field of each row is used;
        // the first row's value is the scale, so each cell gets scale divided by its own row's
        // value.
        scale = Double.parseDouble(imp[3]);
      }
      // first, the cells.
      for (int i=0; i < Ndata/2; i++){
        // Cell n holds the translated material and refers to surface n-1 and the negated surface
        // n; an odd Ndata leaves the last entry unused.
        System.out.print(i+first+" "+translate(data[i*2])
            +" "+(i+first-1)+" -"+(i+first));
        if (Nimportances > 0) {
          System.out.println(" imp:n=" + (scale / Double.parseDouble(imp[i * 10 + 3])) + " imp:p=1");
        }else System.out.println(" imp:n=1 imp:p=1");
      }
      // output outer limit.
      if (Nimportances == 0) {
        System.out.println("998 0 "+(Ndata/2+first-1)+" -999 imp:n=1 imp:p=1");
      } else {
        // Ndata*5+3 reads the row after the last layer: with three layers (Ndata=6) it reads
        // imp[33].
        System.out.println("998 0 "+(Ndata/2+first-1)+" -999 imp:n=" + (scale / Double.parseDouble(imp[Ndata * 5 + 3])) + " imp:p=1");
      }
      // outside universe
      System.out.println("999 0 999  imp:n=0 imp:p=0\n");
      // ssurfaces
      for (int i=0;i<Ndata/2;i++){
        System.out.println(i+first+" so "+data[i*2+1]);
      }
      System.out.println("999 so 250");
    } catch(Exception e) {e.printStackTrace();}
  } // end of main

  /**
   * Names not listed are printed unchanged.
   */
  static String translate(String MaterialName){
    if ((MaterialName.compareTo("carbon-steel")==0)) return " 1 -7.87 ";
    if ((MaterialName.compareTo("copper")==0)) return " 2 -8.96" ;
    if ((MaterialName.compareTo("aluminum")==0)) return "3 -2.7";
    if ((MaterialName.compareTo("brass")==0)) return "4 -8.49" ;
    if ((MaterialName.compareTo("tantalum")==0)) return "5 -16.65" ;
    if ((MaterialName.compareTo("water")==0)) return "6 -1.0" ;
    if ((MaterialName.compareTo("polyhd")==0)) return "7 -0.95" ;
    if ((MaterialName.compareTo("conc65py")==0)) return "8 -2.35" ;
    if ((MaterialName.compareTo("lead-epoxy")==0)) return "9 -7.87" ;
    if ((MaterialName.compareTo("reg-concrete")==0)) return "10 -2.35" ;
    if ((MaterialName.compareTo("poly5pc")==0)) return "12 -1.08" ;
    if ((MaterialName.compareTo("lead")==0)) return "13 -11.34" ;
    if ((MaterialName.compareTo("phenolic")==0)) return "14 -1.35" ;
    return MaterialName;
  }
}
