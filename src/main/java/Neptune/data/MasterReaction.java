/*
 * Builds one reaction from the shared reader: an MT number stored as a real word, then one real
 * per group.
 */
package Neptune.data;

import Neptune.io.UnformattedFile;

import java.io.IOException;

public class MasterReaction extends MGReaction
{

   boolean debug = false;


   public MasterReaction(int itype, int igrp, UnformattedFile uf) throws IOException
   {
      if( debug ) System.out.println(" MasterReaction: groups is " + igrp);
      type = itype;
      mt = (int)uf.readReal();
      groups = igrp;
      xs = uf.readReals(groups);
   }
}
