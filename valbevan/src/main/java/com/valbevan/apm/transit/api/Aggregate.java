package com.valbevan.apm.transit.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregated statistical data between objects in the same category, e.g. min/max/count aggregates for a specific snapshot.
 *
 */
public class Aggregate
{
	/**
	 * The ID for this aggregate is almost always - but not necessarily - the same as the name
	 */
	private final String id;

	/**
	 * The name of the aggregate is used to present the aggregate to the user and describe what the values are about.
	 */
    private final String name;

    /**
     * The description is used to provide a more complete description of the values aggregated. Some aggregates are self-describing.
     */
    private final String description;

    /**
     * The last value recorded as the lower bound of any aggregation
     */
	private double min = Float.MAX_VALUE;

	/**
	 * The last value recorded as the upper bound of any aggregation
	 */
    private double max = 0.0;

    /**
     * The number of recordings in this aggregation
     */
    private long count = 0;

	/**
	 * The running aggregated sum of all recorded events
	 */
	private double sum = 0.0;

	/**
	 * The date and time of the last update to the data
	 */
	private long dtsLastUpdate = 0;

	/**
	 * The time accuracy
	 */
	private long timeAccuracy = 0;

	/**
	 * Create an aggregation measure
	 *
	 * @param id A unique identifier for this aggregation type
	 * @param name A short name or label for the aggregation
	 * @param description A more detailed description for the aggregation
	 */
	public Aggregate(final String id, final String name, final String description)
    {
		// min starts at Float.MAX_VALUE and max at 0.0, so a negative value never lowers max until
		// it is set explicitly.
		super();
		this.id = id;
		this.name = name;
		this.description = description;
    }

	/**
	 * Create an empty aggregation measure. The name and identifier will be the same.
	 * The basic measures min, max and so on will be set to there defaults.
	 *
	 * @param id A unique identifier for the aggregate type and initial measure
	 */
    public Aggregate(final String id)
    {
    	this.id = id;
    	this.name = id;
    	this.description = "";
    }

	/**
	 * Create an aggregation measure with an initial value. The name and identifier of the aggregate will be the same.
	 * The measures, i.e. min, max and so on, will be set automatically.
	 */
    public Aggregate(final String id, final Number value)
    {
    	this.id = id;
    	this.name = id;
    	this.description = "";
    	// Routing the value through update sets count to 1, sum and min to the value, and the last
    	// update time to now. A null value throws.
    	this.update(value.doubleValue());
	}


	/**
	 * Copy constructor.
	 */
	public Aggregate(final Aggregate aggregate)
	{
		// This copies every field, so later updates to either aggregate leave the other unchanged.
		this.id = aggregate.id;
		this.name = aggregate.name;
		this.description = aggregate.description;
		this.max = aggregate.max;
		this.min = aggregate.min;
		this.count = aggregate.count;
		this.sum = aggregate.sum;
		this.dtsLastUpdate = aggregate.dtsLastUpdate;
		this.timeAccuracy = aggregate.timeAccuracy;
	}


	/**
	 * Get the calculated mean/average value
	 */
    public double getMean()
    {
    	// If count is 0 the result is NaN when sum is 0, or infinite otherwise.
    	return this.sum / (double)this.count;
    }


    // GETTER/SETTERs
	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getDescription() { return this.description; }
    public double getMin() { return min; }
    public void setMin(double min) { this.min = min; }
    public double getMax() { return max; }
    public void setMax(double max) { this.max = max; }
    public long getCount() { return count; }
    public void setCount(long count) { this.count = count; }
    public double getSum() { return sum; }
    public void setSum(double sum) { this.sum = sum; }
    public long getTimeAccuracy() { return timeAccuracy; }
	public void setTimeAccuracy(long timeAccuracy) { this.timeAccuracy = timeAccuracy; }
	public void setLastUpdate(long timestamp) { this.dtsLastUpdate = timestamp; }
	public long getLastUpdate() { return this.dtsLastUpdate; }

    @Override
			public String toString()
			{
				// The label reads AggregatePackage, and the output leaves out id, name and
				// description.
				return "AggregatePackage [min=" + min + ", max=" + max + ", count=" + count + ", sum=" + sum + ", dtsLastUpdate=" + dtsLastUpdate + ", timeAccuracy=" + timeAccuracy + "]";
			}


	/**
	 * Update the min, max, mean, sum and count values based on the contributed value
	 *
	 * @param duration The value recorded
	 */
	public void update(final double duration)
	{
		this.sum += duration;
		this.count++;
		this.min = Math.min(this.min, duration);
		this.max = Math.max(this.max, duration);
		this.dtsLastUpdate = System.currentTimeMillis();

		// @ todo - update the sum of squares
	}


	/**
	 * Update the min, max, mean, sum and count values based on the contributed value
	 *
	 * @param aggregate The additional aggregation of values already statistically analysed
	 */
	public void update(final Aggregate aggregate)
	{
		// Merging adds counts and sums, so the mean of the combined aggregate stays exact. For
		// example, 2 values summing to 10 merged with 3 values summing to 20 gives a count of 5
		// and a mean of 6.
		this.count += aggregate.count;
		this.sum += aggregate.sum;
		this.min = Math.min(this.min, aggregate.min);
		this.max = Math.max(this.max, aggregate.max);
		// The update time is set to now rather than taken from the merged aggregate.
		this.dtsLastUpdate = System.currentTimeMillis();

		// @ todo - update the sum of squares
	}


	/**
	 * Insertion order is kept, so the keys always serialise as sum, count, sos, min, max. sos is
	 * always 0.
	 */
	public Map<String,Object> asJsonObject()
	{
		final Map<String, Object> returnMap = new LinkedHashMap<>(5);
		returnMap.put("sum", this.getSum());
		returnMap.put("count", this.getCount());
		returnMap.put("sos", 0); // Sum of Squares, not tracked
		returnMap.put("min", this.getMin());
		returnMap.put("max", this.getMax());

		return returnMap;
	}
}
