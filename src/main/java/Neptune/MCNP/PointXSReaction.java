/*
 * Builds a mixture table by adding the (energy, value) data of several isotopes, each scaled by a
 * fraction, and then times lookups in the result. main reads pxs.inp, where each keyword names a
 * mixture followed by pairs of isotope name and fraction. For each mixture it clears the static
 * table, loads and add()s each isotope, and wraps the table in a new object. It then writes that
 * object to a file and builds the markers that findValue uses. Because the table and its range are
 * static, all add() calls for one mixture must finish before the next reset.
 */
package Neptune.MCNP;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class PointXSReaction {
  String name;
  double[] energy,value;
  int lastIndex = 0;
  double min = 1.e30,max=-1.e30;
  /**
   * marker[k] is the index where findValue starts searching for energies in the k-th equal step of
   * ln(energy) above u0; du is that step.
   */
  int[] marker;
  double u0,du;
  /**
   * Shared table that add() builds for the current mixture, kept sorted by x; overallMin and
   * overallMax give the energy range it spans.
   */
  static Vector<pair> material = new Vector<pair>();
  static double overallMin = -1.e30,overallMax = 1.e30;
  static String mat;

  public static void main (String args[]) {
    PointXSReaction[] materials;
    try{
      Koffi koffi = new Koffi("pxs.inp");
      Vector Keyword = koffi.Keyword;
      materials = new PointXSReaction[Keyword.size()];

      for (int i=0;i<Keyword.size();i++){
        mat = (String) Keyword.get(i);
        // each material starts from an empty table
        material.clear(); overallMin = -1.e30; overallMax = 1.e30;
        String[] components = koffi.readStrings(mat);
        for (int j=0;j<components.length/2;j++){
          PointXSReaction isotope =
              new PointXSReaction(components[j*2]);
          isotope.add(Double.parseDouble(components[j*2+1]));
        }
        // now for each entry.
        materials[i] = new PointXSReaction(mat,material);
        materials[i].makeDatFile();
        long startTime = System.currentTimeMillis();

        materials[i].makeMarkers();
        // Each energy is looked up ten million times, so the elapsed time measures findValue;
        // energies rise by factors of ten while below the table maximum.
        for (double energy=0.000011;energy<materials[i].max;energy*=10){
          double value = 0.;
          for (int j=0; j < 10000000; j++) value =
              materials[i].findValue(energy);
          System.out.println(" energy "+energy+" value is "+value);
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        double time = elapsedTime / 1000.;
        System.out.println(" elapsed time is " + time +
            " seconds");
      }
    } catch(Exception e){e.printStackTrace();}
  }

  PointXSReaction (String in) throws Exception{
    name = in;
    System.out.println("\n Adding Isotope "+name);
    FileInputStream fis =
      new FileInputStream("\\Neptune\\data\\PointData\\"+name+".dat");
    BufferedReader lis = new BufferedReader(new InputStreamReader(fis));
    int i=0;
    // The file is read twice: once to count lines and size the arrays, then to parse the energy
    // from the first 13 characters and the value from character 14 on.
    while(lis.ready()) {
      String line = lis.readLine();
      i++;
    }
    System.out.println(" There are "+i+" data points");
    fis = new FileInputStream("\\Neptune\\data\\PointData\\"+name+".dat");
    lis = new BufferedReader(new InputStreamReader(fis));
    int n = i;
    energy = new double[n]; 
    value = new double[n];
    i=0;
    while(lis.ready()) {
      String line = lis.readLine();
      energy[i] = Double.parseDouble(line.substring(0,13));
      value[i] = Double.parseDouble(line.substring(14).trim());
      if (energy[i]<min) min = energy[i];
      if (energy[i]>max) max = energy[i];
      i++;
    }
  }
  
  PointXSReaction (String name, Vector<pair> vec)throws Exception{
    this.name = name;
    energy = new double[vec.size()];
    value = new double[vec.size()];
    for (int i=0; i<vec.size();i++){
      pair ppp = vec.get(i);
      energy[i] = ppp.x;
      value[i] = ppp.y;
      if (energy[i]<min) min = energy[i];
      if (energy[i]>max) max = energy[i];      
    }
  }
  
  void print(){
    for (int i=0;i<value.length;i++) System.out.println("     "+energy[i]+
        " "+value[i]);    
  }
  
  void add(double frac) throws Exception{
    // add, consider material limits.
    int i=0;
    int p1i = 0,p2i = 0;
    // The first isotope only sets the two end points of its range with value zero; its own points
    // are inserted by the merge below.
    if (material.size()==0){
      pair pxx = new pair(min,0.);
      material.add(pxx);
      pxx = new pair(max,0.);
      material.add(pxx);
      overallMin = min; overallMax = max;
    } else {
    // check if this one starts below the min or above the max
    pair pxx;
    // Cuts the table to the range shared by all isotopes added so far, putting a point
    // interpolated at min in place of the start of its segment and dropping the points before it;
    // the top end is cut the same way at max, and the range never widens.
    if (min>overallMin){ // trim off material beneath min
      // find interpolated pair
      pair p1 = material.get(i);
      pair p2 = material.get(i+1);
      // find relevant points
      while (p2.x<min){
        i++;
        p1 = material.get(i);
        p2 = material.get(i+1);
      }
      // i is first limit
      // interpolate new x and y
      double y = p1.y+(p2.y-p1.y)/(p2.x-p1.x)*(min - p1.x);
      pxx = new pair(min,y);
      material.set(i,pxx);
      for (int j=0;j<i;j++)material.remove(0);
      overallMin = min;
    }
    if (max < overallMax){ // trim off material above max
      i=0;
      pair p1 = material.get(i);
      pair p2 = material.get(i+1);
      // find relevant points
      while (p2.x<max){
        i++;
        p1 = material.get(i);
        p2 = material.get(i+1);
      }      
      // i is first limit
      // interpolate new x and y
      double y = p1.y+(p2.y-p1.y)/(p2.x-p1.x)*(max - p1.x);
      pxx = new pair(max,y);
      // replace p1+1
      i++;
      material.set(i,pxx);
      i++;
      // remove rest of list
      while (material.size() > i) material.remove(i);
      overallMax = max;
    }
    }
    // loop all energies, add x and y values
    pair p1 = material.get(0);
    pair p2 = material.get(1);
    i=0;
    while (energy[i+1]<p1.x) i++; // skip to first value inside range
    int start = i; // save starting point.
    while(energy[i+1]<overallMax){
      // define rectangles
      if (energy[i+1]<p2.x){ //define point and add here
        double y = p1.y+(p2.y-p1.y)/(p2.x-p1.x)*(energy[i+1] - p1.x);
        pair pxx = new pair(energy[i+1],y);
        material.add(p1i+1,pxx);          
        i++;
        p1i++; p1 = material.get(p1i); p2 = material.get(p1i+1);
      } else {// increment index
       p1i++; p1 = material.get(p1i); p2 = material.get(p1i+1);
      }
    }
    // add the material
    int j=-1;
    // Adds frac times the isotope value at each table x: exact matches take the tabulated value
    // and advance p2j, and other points interpolate. Example: frac 0.5 with values 2 and 4 at
    // energies 1 and 3 adds 1.5 at x=2.
    int p2j = start;
    p1 = material.get(0); 
    if (energy[p2j]==p1.x){//header of material lands on , so do it
      p1.y += value[p2j]*frac;
      j++;
      p1 = material.get(j+1);
    }
    while(true){ //add entire remaining material
      if (energy[p2j+1]<p1.x){
        throw new Exception(" Not supposed to get here");
      } else if (energy[p2j+1]==p1.x){ // experimental and material ==
        p1.y += value[p2j+1]*frac;
        j++;
        if (j+1==material.size()){
          break;
        } else {
          p1 = material.get(j+1);
          p2j++;
        }
      } else{ // interpolate isotope value at material point
        double y = value[p2j]+(value[p2j+1]-value[p2j])/
          (energy[p2j+1]-energy[p2j])*(p1.x - energy[p2j]);
        p1.y += frac*y;
        j++;
        if (j+1==material.size()){
          break;
        } else {
          p1 = material.get(j+1);
        }
      }
    }
  }
  
  class pair{
    double x;
    double y;
    pair(double x,double y){
      this.x=x;
      this.y=y;
    }
  }
  
  void printMaterial(){
    for (int i=0;i<material.size();i++){
      pair ppp = material.get(i);
      System.out.println("  "+ppp.x+" "+ppp.y);
    }
  }
  
  void makeDatFile()throws Exception{
    LimitedPrintStream lps = new LimitedPrintStream(name+".dat");
    System.out.println("  Writing file "+name+".dat");
    for (int i=0;i<energy.length;i++){
      lps.ffln("@.eeeeeeeeeee @.eeeeeeeeeee ",energy[i],value[i]);
    }
  }
  
  void makeMarkers(){
    int length = energy.length; // markers all
    System.out.println(" Number of markers is "+length);
    marker = new int[length];
    // Splits ln(min)..ln(max) into as many equal steps as there are points; marker[im] is the last
    // index whose next energy is not below exp(u0+im*du). Example: three points from 1 to 1000
    // give step edges 1, 10 and 100.
    du = Math.log(max/min)/length;
    u0 = Math.log(min);
    int i=0; //energy index
    marker[0]=0; // bottom of energy range
    double u = u0+0*du;
    double ethis = Math.exp(u);
    for (int im=1;im<length;im++){ // ignore limits
      u = u0 + im*du;
      ethis = Math.exp(u);
      while (energy[i+1]<ethis)i++; 
      marker[im]=i;
      u += du;
    }    
  }
  
  double findValue(double e5){
    int i = 0; // last one hit
    if (marker != null) {
      // e5 must lie from min up to just below max, or im falls outside marker; without markers the
      // search starts at index 0.
      int im = (int)((Math.log(e5)-u0)/du);
      i = marker[im];
    }
    while (energy[i+1]<e5)i++;
    double y = value[i]+(value[i+1]-value[i])/
      (energy[i+1]-energy[i])*(e5 - energy[i]);
    return y;
  }
}
