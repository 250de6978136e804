/*
 * Wraps one group-wise cross-section array with its particle type and mt tag, built either from an
 * unformatted file (mt stored as a real, then ngrp reals) or from an existing array, which is kept
 * by reference, not copied.
 */
package Neptune.data;

import Neptune.io.UnformattedFile;

import java.io.IOException;

public class BUGLEReaction extends MGReaction
{

    public BUGLEReaction(int itype, int ngrp, UnformattedFile f) throws IOException
    {
        type = itype;
        mt = (int) f.readReal();
        groups = ngrp;
        xs = f.readReals(ngrp);
    } // BUGLEReaction

    public BUGLEReaction(int itype, int mt1, double dat[]) throws IOException
    {
        type = itype;
        mt = mt1;
        groups = dat.length;
        xs = dat;
    } // BUGLEReaction
} // public class BUGLEReaction extends MGReaction
// -----------------------------------------------------------------------------------
