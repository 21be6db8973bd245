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
public class ElectricInvoice {

    private Long invoiceType;
    @NullValidate
    private String invoiceNo;
    @NullValidate
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    @CheckConvert(keys = {"invoiceDate", "issueDate"})
    @TransportDeductionConvert(key = "invoicedate")
    private Date invoiceDate;
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;
    @NullValidate
    @TransportDeductionConvert(key = "totalamount")
    private BigDecimal totalAmount;
    @TransportDeductionConvert(key = "salername")
    private String salerName;
    private String salerTaxNo;
    @TransportDeductionConvert(key = "buyername")
    private String buyerName;
    @RecognitionConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    @CheckConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    @TransportDeductionConvert(key = "buyertaxno")
    private String buyerTaxNo;
    @TransportDeductionConvert(key = "remark")
    private String remark;
    private String invoiceStatus;
    @CheckConvert(keys = {"proxyMark", "kjlx"})
    private String proxyMark;
    private String proxySalerTaxNo;
    private String proxySalerName;
    private String type;
    private JSONArray items;
    private JSONArray goodsItems;
    private JSONArray travelerList;
    private String customerName;
    private String customerIdentityNum;
    private String issuingStatus;
    private BigDecimal ticketPrice;
    private BigDecimal fuelSurcharge;
    private BigDecimal airportConstructionFee;
    private String taxRate;
    private String placeOfDeparture;
    private String destination;
    private String carrier;
    private String flightNum;
    private String carrierDate;
    private String airTime;
    private String passengerName;
    private String trainNum;
    private String departureStation;
    private String destinationStation;
    private String trainTime;
    private String departureTime;

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public JSONArray getGoodsItems() {
        return goodsItems;
    }

    public void setGoodsItems(JSONArray goodsItems) {
        this.goodsItems = goodsItems;
    }

    public JSONArray getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(JSONArray travelerList) {
        this.travelerList = travelerList;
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
