package edu.asu.msff.service;

import edu.asu.msff.params.CustomStampParams;
import edu.asu.msff.params.DavinciStampParams;
import edu.asu.msff.params.SharadParams;
import edu.asu.msff.params.StampParams;
import edu.asu.msff.params.StreetParams;
import edu.asu.msff.params.TESStampParams;
import edu.asu.msff.params.TIMSStampParams;

/**
 * The instruments the services know, by the name each StampParams gives in getInstrument().
 */
public enum Instrument {
	CRISM(null),
	CUSTOM(new CustomStampParams()),
	DAVINCI(new DavinciStampParams()),
	SHARAD(new SharadParams()),
	STREETS(new StreetParams()),
	TES(new TESStampParams()),
	TIMS(new TIMSStampParams());

	private final StampParams prototype;

	Instrument(StampParams prototype) {
		this.prototype = prototype;
	}

	/**
	 * A fresh StampParams from the class's own newInstance; null for CRISM, which has none.
	 */
	public StampParams params(boolean internal) {
		return prototype == null ? null : prototype.newInstance(internal);
	}
}
