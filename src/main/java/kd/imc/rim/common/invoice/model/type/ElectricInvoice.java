/*
 * Entity extending BaseTransportDeductionInvoice with its own number, date and total marked
 * @NullValidate, then flat fields for goods lines, air tickets and train tickets side by side. It
 * has no logic; which group is filled depends on the caller, and nothing here checks that
 * unrelated groups stay empty.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;

/**
 * 数电发票（专票、普票、航空与铁路电子客票）：识别与查验结果转换成的发票实体。未标注的字段按同名键取值。
 * 另含普票的出行人 travelerList，航空电子客票的旅客、票价与航段，铁路电子客票的乘车人与车次。
 */
public class ElectricInvoice extends BaseTransportDeductionInvoice {

    /**
     * No exclude list, so no invoice type code is exempt from the non-null rule.
     */
    @NullValidate
    private String invoiceNo;
    /**
     * Same three conversion annotations as GeneralInvoice.invoiceDate, plus the non-null mark.
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    @CheckConvert(keys = {"invoiceDate", "issueDate"})
    @TransportDeductionConvert(key = "invoicedate")
    private Date invoiceDate;
    /**
     * Script variable totalamount maps here; the inherited amount fields carry no transport key.
     */
    @NullValidate
    @TransportDeductionConvert(key = "totalamount")
    private BigDecimal totalAmount;
    /**
     * goodsItems is a separate JSONArray from the inherited items; setting one leaves the other as
     * it was.
     */
    private JSONArray goodsItems;
    private String customerName;
    /**
     * Unlike AirInvoice, customerIdentityNum has no annotations here, so customerIdNo is not
     * declared as an alternate key.
     */
    private String customerIdentityNum;
    /**
     * issuingStatus is distinct from the inherited invoiceStatus; both are free strings.
     */
    private String issuingStatus;
    /**
     * Fare parts are BigDecimal, and nothing here checks that they add up to any total.
     */
    private BigDecimal ticketPrice;
    private BigDecimal fuelSurcharge;
    private BigDecimal airportConstructionFee;
    /**
     * taxRate is a String, so no numeric form is enforced.
     */
    private String taxRate;
    private String placeOfDeparture;
    private String destination;
    private String carrier;
    private String flightNum;
    /**
     * carrierDate, airTime and the train times are Strings, not Dates, so no date parsing happens
     * at this type.
     */
    private String carrierDate;
    private String airTime;
    /**
     * passengerName is separate from customerName; the train fields sit beside it.
     */
    private String passengerName;
    private String trainNum;
    private String departureStation;
    private String destinationStation;
    private String trainTime;
    /**
     * departureTime and trainTime are two separate strings with no format checked.
     */
    private String departureTime;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * The Date is kept by reference; changing it afterwards changes this entity.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public JSONArray getGoodsItems() {
        return goodsItems;
    }

    public void setGoodsItems(JSONArray goodsItems) {
        this.goodsItems = goodsItems;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getIssuingStatus() {
        return issuingStatus;
    }

    public void setIssuingStatus(String issuingStatus) {
        this.issuingStatus = issuingStatus;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(String carrierDate) {
        this.carrierDate = carrierDate;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getDepartureStation() {
        return departureStation;
    }

    public void setDepartureStation(String departureStation) {
        this.departureStation = departureStation;
    }

    public String getDestinationStation() {
        return destinationStation;
    }

    public void setDestinationStation(String destinationStation) {
        this.destinationStation = destinationStation;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }
}
