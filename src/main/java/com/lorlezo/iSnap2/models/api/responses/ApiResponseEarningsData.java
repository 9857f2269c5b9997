/*
 * Receives the earnings response as Gson builds it, with read-only getters over one totals object
 * and one EarningCategoryData list per kind of earning. Nothing here fills or checks these, so
 * totalsData and each list are null whenever the JSON leaves them out.
 */
package com.lorlezo.iSnap2.models.api.responses;

import java.util.List;

/**
 * Earnings response: the counts, the totals and the earnings of each kind. The lists may be null.
 */
public class ApiResponseEarningsData {
    /**
     * Primitive ints, so a count missing from the JSON reads as 0 rather than null.
     */
    private int paidCount, unpaidCount, revokedCount;
    private EarningTotalsData totalsData;
    private List<EarningCategoryData> paidEarnings, unpaidEarnings, revokedEarnings;

    public int getPaidCount() {
        return paidCount;
    }

    public int getUnpaidCount() {
        return unpaidCount;
    }

    public int getRevokedCount() {
        return revokedCount;
    }

    public EarningTotalsData getTotalsData() {
        return totalsData;
    }

    public List<EarningCategoryData> getPaidEarnings() {
        return paidEarnings;
    }

    public List<EarningCategoryData> getUnpaidEarnings() {
        return unpaidEarnings;
    }

    public List<EarningCategoryData> getRevokedEarnings() {
        return revokedEarnings;
    }
}
