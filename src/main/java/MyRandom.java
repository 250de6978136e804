/*
 * Draws reproducible uniform numbers from a seeded Random, drawing again whenever an exact zero
 * comes up.
 */
import java.util.Random;

/** Uniform random numbers on (0,1) from a seed. */
public class MyRandom{
    Random random;
    public MyRandom(long seed){
	random = new Random(seed);
    }
    /** Uniform in (0,1): 0 itself is never returned. */
    public double nextDouble(){
	double r;
	do{ r = random.nextDouble(); } while(r == 0);
	return r;
    }
}
