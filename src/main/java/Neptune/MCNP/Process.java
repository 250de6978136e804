package Neptune.MCNP;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

/**
 * Bilinearly interpolates a 2D grid of values and their fsd at the listed (x,y) points.
 */
public class Process {
  static LimitedPrintStream screen = new LimitedPrintStream(System.out);
  public static void main (String[] args) {
    /*
     * take output of mcplt, of various cell/surface fluxes,
     * generate integrated result as a function of x.
     */
    try{
      Koffi koffi = new Koffi(args[0]);
      // read points, data, x
      double[] points = koffi.readDoubles("points");
      int Npoints = points.length/2;
      if ((points.length%2) != 0)
        throw new Exception(" ERROR: 'points' is not divisible by 2");      
      screen.ffln("\n  Pt       x          y  ");     
      for(int i=0;i<Npoints;i++)screen.ffln(" @iii @ffff.ffff @ffff.ffff ",i,points[2*i],points[2*i+1]);
      // read x
      double[] x = koffi.readDoubles("x");
      int Nx = x.length;
      screen.ffln("\n  #     x ");
      for (int i=0;i<x.length;i++) screen.ffln(" @iii @ffff.ffff ",i,x[i]);
      // read data
      double[] data = koffi.readDoubles("data");
      double[] fsd = koffi.readDoubles("fsd");
      int Ndata = data.length;
      screen.println("\n\nNumber of points is "+Ndata);
      // compute number of entries
      int Ny = Ndata/(x.length+1);
      screen.println("\nNumber of y values is "+Ny);

      // define 2D grid, y = y[i], x = x[j]
      double[] y = new double[Ny];
      double[][] Grid = new double[x.length][y.length];
      double[][] gdfsd = new double[x.length][y.length];
      for (int iy=0;iy<Ny;iy++){
        int temp = iy*(x.length+1);
        y[iy] = data[temp];
        for (int ix=0;ix<x.length;ix++){ // ignore last y entry
          Grid[ix][iy] = data[temp+ix+1];
          gdfsd[ix][iy] = fsd[temp+ix+1];
        }
      }
      screen.ffln("\n  #     y ");
      for (int j=0;j<y.length;j++) screen.ffln(" @iii @ffff.ffff ",j,y[j]);
      // now loop set of points
      for (int i=0; i<points.length/2; i++){
        double xi = points[i*2]; double yi = points[i*2+1];
        // interpolate point 
        screen.ffln("\n For point "+xi+" "+yi);
        // find x in x array  --
        int ixpos = 0;
        // Finds the last x at or below xi.
        while (ixpos < Nx){
          if (x[ixpos]>xi) break;
          ixpos++;
        }
        ixpos--;
        // Caps the index at 0 and Nx-2 so that ixpos+1 exists; points beyond the grid are
        // extrapolated from the first or last interval.
        if (ixpos>Nx-3) ixpos = Nx-2;
        if (ixpos<0) ixpos = 0;
        screen.ffln("      i = "+(ixpos));
        // find y in y array   --
        int iypos = 0;
        while (iypos < Ny){
          if (y[iypos]>yi) break;
          iypos++;
        }
        iypos--;
        if (iypos>Ny-3) iypos = Ny-2;
        if (iypos<0) iypos = 0;
        screen.ffln("      j = "+(iypos));
        // Get value of x[ixpos]/y[iypos] and x[ixpos+1]/y[iypos+1->...+3]
        screen.ffln(
           "  Data value is "+x[ixpos]+" "+y[iypos]+" value "+Grid[ixpos][iypos]);
        // xFrac is the fractional position along x, and yFrac along y.
        double xFrac = (xi-x[ixpos])/(x[ixpos+1] - x[ixpos]);
        screen.ffln(" y "+y[iypos]+" "+yi+" "+y[iypos+1]);
        double yFrac = (yi-y[iypos])/(y[iypos+1] - y[iypos]);
        System.out.println("   with fracs "+xFrac+" "+yFrac);
        double yAverage = 
          Grid[ixpos][iypos]+xFrac*(Grid[ixpos+1][iypos]-Grid[ixpos][iypos]);
        double average =  yAverage+yFrac * (
            Grid[ixpos][iypos+1]+xFrac*(Grid[ixpos+1][iypos+1]-Grid[ixpos][iypos+1])
              - yAverage);
        System.out.println("   Dose at point is "+average);
        // now do the same for the fsd
        double yAverageSd = 
          gdfsd[ixpos][iypos]+xFrac*(gdfsd[ixpos+1][iypos]-gdfsd[ixpos][iypos]);
        double averageSd =  yAverageSd+yFrac * (
            gdfsd[ixpos][iypos+1]+xFrac*(gdfsd[ixpos+1][iypos+1]-gdfsd[ixpos][iypos+1])
              - yAverageSd);
        System.out.println("   FSD at point is "+averageSd);
      }
    } catch(Exception e){
      e.printStackTrace(System.out);
    }
  }
}
