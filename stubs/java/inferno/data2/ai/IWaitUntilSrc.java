// Replacement for the simulator's data model type IWaitUntilSrc: written from its callers.
package inferno.data2.ai;

import java.util.List;

import thunderheadeng.util.stat.ICurve;

/**
 * When a wait-until goal ends: after one time, at a first time and then at intervals, or at listed times.
 * getType() is the word the input file uses for the form.
 */
public interface IWaitUntilSrc
{
	String getType();

	class SimpleWaitUntilSrc implements IWaitUntilSrc
	{
		public final ICurve<?> d_waitTime;

		public SimpleWaitUntilSrc(ICurve<?> waitTime)
		{
			d_waitTime = waitTime;
		}

		@Override
		public String getType()
		{
			return "simple";
		}
	}

	class CycledWaitUntilSrc implements IWaitUntilSrc
	{
		public final ICurve<?> d_initialTime, d_intervalTime;

		public CycledWaitUntilSrc(ICurve<?> initialTime, ICurve<?> intervalTime)
		{
			d_initialTime = initialTime;
			d_intervalTime = intervalTime;
		}

		@Override
		public String getType()
		{
			return "cycled";
		}
	}

	class ListedWaitUntilSrc implements IWaitUntilSrc
	{
		public final List<ICurve<?>> d_goTimes;

		public ListedWaitUntilSrc(List<ICurve<?>> goTimes)
		{
			d_goTimes = goTimes;
		}

		@Override
		public String getType()
		{
			return "listed";
		}
	}
}
