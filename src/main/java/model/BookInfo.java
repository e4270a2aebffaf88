/*
 * Holds the display and receipt data for one item as public mutable fields, with getters and
 * setters for many of them. Most text fields start as "-", so reading one that was never set gives
 * "-" rather than null. format, year, isbn, contactNo and favorite start null, while summary,
 * label, reference and comment start empty. Images and the nested ViewConfig and SettlementSummary
 * start null. Accessors only read or assign the field, so callers may also use the fields
 * directly, and some fields can only be written that way.
 */
package model;

import android.graphics.Bitmap;

import receipt.SettlementSummary;

public class BookInfo {
    /**
     * Title and most text fields after it start as "-", so a field that was never set reads as "-"
     * instead of null.
     */
    public String title = "-";
    public String subtitle = "-";
    /**
     * Starts null, unlike its neighbours, so getFormat returns null until setFormat is called.
     */
    public String format;
    public String language = "-";
    public String status = "-";
    /**
     * Starts null; getYear returns null until setYear runs.
     */
    public String year;
    /**
     * Boxed flag that is null until setFavorite is called, so unboxing getFavorite() without a
     * null check throws NullPointerException.
     */
    public Boolean favorite;
    public String code = "-";
    /**
     * Null until setImage is called.
     */
    public Bitmap image;
    public String region = "-";

    /**
     * An explicit null is the same as the default for an object field.
     */
    public Bitmap thumbnail = null;
    public String size = "-";
    public String location = "-";
    public String brand = "-";
    public String model = "-";
    public String color = "-";
    public String category = "-";
    public String origin = "-";
    public String material = "-";
    public String warranty = "-";
    public String condition = "-";
    public String extraFee = "-";
    public String seller = "-";
    public String language2 = "-";
    public String genre = "-";
    public String price = "-";
    public String currency = "-";
    public String stock = "-";
    public String weight = "-";
    public String rating = "-";
    public String reviews = "-";
    public String shipping = "-";
    public String surcharge = "-";
    public String description = "-";
    public String notes = "-";
    /**
     * Starts null, unlike publisher and edition, so getIsbn returns null until setIsbn runs.
     */
    public String isbn;
    public String publisher = "-";
    public String edition = "-";
    public String banner = "-";
    /**
     * Dates are kept as text, with no format check and no ordering check between them.
     */
    public String expiryDate = "-";
    public String endDate = "-";
    public String createdDate = "-";
    public String updatedDate = "-";
    public String footer = "-";
    /**
     * Nested view settings, null until setExtraDetails, so callers of getExtraDetails must handle
     * null.
     */
    public ViewConfig extraDetails = null;
    /**
     * Null until setCodeImage.
     */
    public Bitmap codeImage = null;
    /**
     * These four start as empty strings rather than "-", so an unset value reads as "" and has
     * zero length.
     */
    public String summary = "";
    public String label = "";
    public String reference = "";
    public String comment = "";

    /**
     * The receipt fields that ReceiptPrinter prints. Text starts as "-" like the fields above;
     * contactNo starts null because the printer leaves its line out when it is null. The images
     * and printerSettlementVO start null.
     */
    public String shopName = "-";
    public String shopAddress = "-";
    public String contactNo;
    public Bitmap shopLogo = null;
    public Bitmap imgLogo = null;
    public Bitmap imgSignature = null;
    /**
     * Among the receipt fields, only terminalId, qrCode and receiptCopyLabel have getters, and
     * none has a setter in this class, so they are written through the public fields.
     */
    public String terminalId = "-";
    public String transactionType = "-";
    public String maskedPAN = "-";
    public String cardType = "-";
    public String entryType = "-";
    public String applicationLabel = "-";
    /**
     * Stored as a String, not an image, and defaults to "-".
     */
    public String qrCode = "-";
    /**
     * Monthly payment is kept as text, so no amount parsing happens in this class.
     */
    public String monthlyPayment = "-";
    public String cvmLabel = "-";
    public String cardholderName = "-";
    public String disclaimerLabel = "-";
    public String receiptCopyLabel = "-";
    /**
     * The settlement totals that the settlement reports print. Null until set.
     */
    public SettlementSummary printerSettlementVO = null;


    /**
     * Each getter returns the field as stored and each setter assigns it, with no trimming, null
     * check or copy, so passing null replaces the "-" default with null.
     */
    public String getCondition() {
        return condition;
    }

    public void setEdition(String value) {
        edition = value;
    }

    public String getStatus() {
        return status;
    }

    public void setBrand(String value) {
        brand = value;
    }

    public String getPrice() {
        return price;
    }

    public void setReviews(String value) {
        reviews = value;
    }

    /**
     * Returns the live ViewConfig, so changes made through it show in this object.
     */
    public ViewConfig getExtraDetails() {
        return extraDetails;
    }

    public void setFooter(String value) {
        footer = value;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * Stores the caller's Bitmap reference rather than a copy.
     */
    public void setImage(Bitmap value) {
        image = value;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    public String getEdition() {
        return edition;
    }

    public void setStock(String value) {
        stock = value;
    }

    public String getBrand() {
        return brand;
    }

    public void setCode(String value) {
        code = value;
    }

    public String getReviews() {
        return reviews;
    }

    public void setMaterial(String value) {
        material = value;
    }

    public String getFooter() {
        return footer;
    }

    public void setCategory(String value) {
        category = value;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setModel(String value) {
        model = value;
    }

    public String getStock() {
        return stock;
    }

    public void setEndDate(String value) {
        endDate = value;
    }

    public String getCode() {
        return code;
    }

    public void setShipping(String value) {
        shipping = value;
    }

    public String getMaterial() {
        return material;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getModel() {
        return model;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getShipping() {
        return shipping;
    }

    public void setWarranty(String value) {
        warranty = value;
    }

    public void setComment(String value) {
        comment = value;
    }

    public void setReference(String value) {
        reference = value;
    }

    public void setLanguage(String value) {
        language = value;
    }

    public void setLocation(String value) {
        location = value;
    }

    public void setOrigin(String value) {
        origin = value;
    }

    public String getWarranty() {
        return warranty;
    }

    public void setColor(String value) {
        color = value;
    }

    public String getComment() {
        return comment;
    }

    public void setCurrency(String value) {
        currency = value;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Year is kept as text, so no range or format check is made.
     */
    public void setYear(String value) {
        year = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setCreatedDate(String value) {
        createdDate = value;
    }

    public String getLocation() {
        return location;
    }

    public void setSize(String value) {
        size = value;
    }

    public String getOrigin() {
        return origin;
    }

    public void setSummary(String value) {
        summary = value;
    }

    public String getColor() {
        return color;
    }

    public void setLabel(String value) {
        label = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setIsbn(String value) {
        isbn = value;
    }

    public String getYear() {
        return year;
    }

    public void setFormat(String value) {
        format = value;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setUpdatedDate(String value) {
        updatedDate = value;
    }

    public String getSize() {
        return size;
    }

    public void setGenre(String value) {
        genre = value;
    }

    public String getSummary() {
        return summary;
    }

    public void setNotes(String value) {
        notes = value;
    }

    public String getLabel() {
        return label;
    }

    public void setSeller(String value) {
        seller = value;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setExpiryDate(String value) {
        expiryDate = value;
    }

    public String getFormat() {
        return format;
    }

    public void setRegion(String value) {
        region = value;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setThumbnail(Bitmap value) {
        thumbnail = value;
    }

    public String getGenre() {
        return genre;
    }

    public void setCodeImage(Bitmap value) {
        codeImage = value;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Rating is text; no numeric parsing or range check happens here.
     */
    public void setRating(String value) {
        rating = value;
    }

    public String getSeller() {
        return seller;
    }

    /**
     * Accepts null, which puts the flag back in its unset state.
     */
    public void setFavorite(Boolean value) {
        favorite = value;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setWeight(String value) {
        weight = value;
    }

    public String getRegion() {
        return region;
    }

    public void setCondition(String value) {
        condition = value;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setStatus(String value) {
        status = value;
    }

    public Bitmap getCodeImage() {
        return codeImage;
    }

    /**
     * Price is kept as a String; this class does no number formatting or currency check.
     */
    public void setPrice(String value) {
        price = value;
    }

    public String getRating() {
        return rating;
    }

    public void setExtraDetails(ViewConfig value) {
        extraDetails = value;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setPublisher(String value) {
        publisher = value;
    }

    public String getWeight() {
        return weight;
    }

    public void setTitle(String value) {
        title = value;
    }

    /**
     * Returns "-" until the public field is assigned, since this class has no setter for it.
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Returns the stored QR text, or "-" if it was never assigned.
     */
    public String getQrCode() {
        return qrCode;
    }

    /**
     * Returns "-" unless the field was assigned directly.
     */
    public String getReceiptCopyLabel() {
        return receiptCopyLabel;
    }
}
