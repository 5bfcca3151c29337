/*
 * Resolves the relative time members CurrentPeriod, LastPeriod, CurrentYear and LastYear to the
 * concrete period and year given at construction; any other member passes through unchanged. The
 * last period and last year are computed once through PeriodUtils and cached.
 */
package kd.fi.bcm.business.olap;

import java.util.Optional;

import kd.fi.bcm.common.util.PeriodUtils;
import kd.sdk.annotation.SdkDeprecated;

public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String> {

	private static final long serialVersionUID = 1L;
	
	private String cube;
	
	private String year;
	
	private String period;

	private String scenario;

	/**
	 * Passed to PeriodUtils.getLastPeriod when computing the previous period.
	 */
	private boolean isIncludeAdjust = false;
	
	/**
	 * Null means not yet computed; an empty string records that no previous period was found, so
	 * the lookup is not repeated.
	 */
	private String lastPeriod;
	
	private String lastYear;

	/**
	 * Leaves scenario null, so getCurrentScenario returns null for this constructor and the
	 * three-argument one.
	 */
	public PeriodRelaMembSupplier(String cube, String year, String period, boolean isIncludeAdjust) {
		this.cube = cube;
		this.year = year;
		this.period = period;
		this.isIncludeAdjust = isIncludeAdjust;
	}
	
	@SdkDeprecated
    public PeriodRelaMembSupplier(String cube, String year, String period,String scenario) {
		this.cube = cube;
		this.year = year;
		this.period = period;
		this.scenario = scenario;
		this.isIncludeAdjust = false;
	}

	public PeriodRelaMembSupplier(String cube, String year, String period) {
		this(cube, year, period, false);
	}
	

	@Override
	public String access(String member) {
		if("CurrentPeriod".equals(member)){
			return period;
		}
		else if("LastPeriod".equals(member)){
			if(lastPeriod == null) {
				Optional<String> opt = PeriodUtils.getLastPeriod(cube, period, isIncludeAdjust);
				lastPeriod = opt.isPresent() ? opt.get() : "";
			}
			return lastPeriod;
		}
		else if("CurrentYear".equals(member)){
			return year;
		}
		else if("LastYear".equals(member)){
			if(lastYear == null) {
				Optional<String> opt = PeriodUtils.getLastYear(cube, year);
				lastYear = opt.isPresent() ? opt.get() : "";
			}
			return lastYear;
		}
		return member; 
	}
	
	@Override
	public String getCurrentPeriod() {
		return period;
	}

	@Override
	public String getCurrentYear() {
		return year;
	}

	@Override
	public String getCurrentScenario() {
		return scenario;
	}

	@Override
	public String getModelNumber() {
		return cube;
	}

}
