/*
 * Holds the six text fields of one flight segment, with no accessors.
 */
package kd.imc.rim.common.invoice.model.type.items;

/**
 * 航空运输电子客票行程单（含数电）的航段明细行：识别与查验结果的航段按同名键转换成的字段。
 */
public class FlightItems {

    private String placeOfDeparture;
    private String destination;
    private String carrier;
    private String flightNum;
    private String carrierDate;
    private String airTime;
}
