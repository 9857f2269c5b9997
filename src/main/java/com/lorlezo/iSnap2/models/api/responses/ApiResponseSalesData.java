package com.lorlezo.iSnap2.models.api.responses;

import java.util.List;

/**
 * Sales response: {"sales":[...]}, each sale an earning with its status.
 */
public class ApiResponseSalesData {
    private List<EarningCategoryData> sales;

    public List<EarningCategoryData> getSales() {
        return sales;
    }
}
