package Neptune.oktoc;

/**
 * Class <code>Multiplier</code> stands for an MCNP FM tally multiplier card.
 * Source keeps a list of them, but no card is read into it yet.
 */
public class Multiplier {
}
