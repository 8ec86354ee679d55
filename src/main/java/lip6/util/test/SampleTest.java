/*
 * Fills a Sample with count values (one million by default, or the first argument), first
 * truncated Gaussian draws, then uniform draws scaled to the long range, printing each summary.
 */
package lip6.util.test;

import java.util.Random;

import lip6.util.Sample;

public class SampleTest 
{
	public static void main(String[] args)
	{
		long count=1000000L;
		if (args.length>0) {
			count = Long.parseLong(args[0]);
		}
		String pattern = "tot=%c, min=%m, avr=%a, max=%M, std=%d";
		Random r = new Random();
		Sample s = new Sample(pattern);
		for (long i=0; i<count; i++) s.add((long) r.nextGaussian());
		System.out.println(s+"");
		s = new Sample(pattern);
		for (long i=0; i<count; i++) s.add((long) (r.nextDouble()*Long.MAX_VALUE));
		System.out.println(s+"");
	}
}
