package Neptune.data;

import Neptune.io.UnformattedFile;

import java.io.IOException;

/**
* This class contains a multigroup cross section 
*
*/

public class NJOYReaction extends MGReaction
{

public NJOYReaction(int type, int groups, UnformattedFile uf) throws IOException {

    this.type = type;
    // The mt is stored as a real and truncated to int.
    this.mt = (int) uf.readReal();
    this.groups = groups;

    xs = uf.readReals(groups);

}

// constructor for gamma reaction
public NJOYReaction(int type, int mt, double[] xs) throws IOException {

    this.type = type;
    this.mt = mt;
    groups = xs.length;
    // Keeps the passed array itself, so later changes to it show here.
    this.xs = xs;

}
}
