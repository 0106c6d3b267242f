/*
 * Parses an XML reply into a list of store records, each holding a store's name, address, phone
 * and coordinates. getStoreLocations reads the root element's status attribute to pick a status
 * code. Only when that code is success does it walk every storeLocation element, filling a new
 * record from that element's attributes through the setters. Coordinates are kept as integer
 * microdegrees, and getStoreInfo joins the address fields into one three-line display string.
 */
package com.calnorio.cartrette;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class StoreLocation {

    /**
     * These names are matched exactly, including case, against the attribute names of each
     * storeLocation element, not against child element names.
     */
    private static final String NODENAME_STORE_LOCATION = "storeLocation";
    private static final String NODENAME_SITE = "site";
    private static final String NODENAME_STORE_NUM = "storeNum";
    private static final String NODENAME_STORE_NAME = "name";
    private static final String NODENAME_ADDRESS = "address";
    private static final String NODENAME_CITY = "city";
    private static final String NODENAME_STATE = "state";
    private static final String NODENAME_ZIP = "zip";
    private static final String NODENAME_PHONE = "phone";
    private static final String NODENAME_LATITUDE_E6 = "latitudeE6";
    private static final String NODENAME_LONGITUDE_E6 = "longitudeE6";

    /**
     * Read as an attribute on the document's root element, not as a separate element.
     */
    private static final String NODENAME_STATUS_MSG = "status";
    // not used
    private static final String NODENAME_STATUS_CODE = "statusCode";

    private String site;
    private String storeNum;
    private String storeName;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    /**
     * Degrees times 1,000,000, so 39.123456 is stored as 39123456; it stays 0 when the attribute
     * is missing or does not parse.
     */
    private int latitudeE6;
    private int longitudeE6;

    // Constructor
    // use default values
    public StoreLocation () {
        // Empty strings keep getStoreInfo from printing "null" for fields the XML never supplies;
        // the coordinates keep Java's int default of 0.
        this.site = "";
        this.storeNum = "";
        this.storeName = "";
        this.address = "";
        this.city = "";
        this.state = "";
        this.zip = "";
        this.phone = "";
    }
    // Constructor with all fields
    public StoreLocation (String site, String storeNum, String storeName,
                          String address, String city, String state, String zip,
                          String phone, int latitudeE6, int longitudeE6) {
        this.site = site;
        this.storeNum = storeNum;
        this.storeName = storeName;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /**
     *
     * @param xmlData - the xml document to be parsed (in the form of a byte array)
     * @return ArrayList containing StoreLocation items found in the xml document
     */
    public static ArrayList<StoreLocation> getStoreLocations(byte[] xmlData, EStickerActivity.StatusCodes statusCode) {
        // Assume unknown until we get a status code from the server!
        statusCode = EStickerActivity.StatusCodes.UNKNOWN;
        // This ArrayList is for convenience/reduction of clutter when passing
        // all of these around and/or iterating through them
        // Simply wraps a collection of storeLocation objects
        ArrayList<StoreLocation> storeLocations = new ArrayList<>();
        // Any exception thrown in this block, such as malformed XML, sets the parsing-error status
        // and leaves the list as it stands.
        try {
            // Build our document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // If the parser rejects this feature, the exception is swallowed here and parsing goes
            // on with the factory's default settings.
            try {
                // Refuse DOCTYPE declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A null xmlData array makes the ByteArrayInputStream constructor throw, which lands
            // in the outer catch and gives an empty list.
            Document doc = db.parse(new ByteArrayInputStream(xmlData));

            // Get the root element from the Document
            Element rootElement = doc.getDocumentElement();

            // If the root has no status attribute, the status stays UNKNOWN, the store loop is
            // skipped, and an empty list is returned.
            if (rootElement.getAttributeNode(NODENAME_STATUS_MSG) != null) {
                // The comparisons are exact and case-sensitive, so a value of "success" falls
                // through to UNKNOWN_ERROR.
                if (rootElement.getAttributeNode(NODENAME_STATUS_MSG).getValue().equals("Success")) {
                    // We have our data
                    statusCode = EStickerActivity.StatusCodes.SUCCESS;
                } else if (rootElement.getAttributeNode(NODENAME_STATUS_MSG).getValue().equals("No Data")) {
                    statusCode = EStickerActivity.StatusCodes.NOT_FOUND;
                } else if (rootElement.getAttributeNode(NODENAME_STATUS_MSG).getValue().equals("No Oil Change History")) {
                    statusCode = EStickerActivity.StatusCodes.NO_OIL_CHANGE;
                } else if (rootElement.getAttributeNode(NODENAME_STATUS_MSG).getValue().equals("DB Connection Error")) {
                    statusCode = EStickerActivity.StatusCodes.DB_CONNECTION_ERROR;
                } else {
                    statusCode = EStickerActivity.StatusCodes.UNKNOWN_ERROR;
                }
            }
            // Every outcome other than SUCCESS returns an empty list, even when the XML contains
            // storeLocation elements.
            if (statusCode == EStickerActivity.StatusCodes.SUCCESS) {
                // Get all of the storeLocation nodes
                NodeList storeList = rootElement.getElementsByTagName(NODENAME_STORE_LOCATION);
                // Iterate through each of them, building one StoreLocation
                // and adding each storeLocation to our ArrayList
                for (int i = 0; i < storeList.getLength(); i++) {
                    // One record is added for each storeLocation element, even one with no
                    // recognized attributes. getElementsByTagName finds matches at any depth, in
                    // document order.
                    StoreLocation storeLocation = new StoreLocation();

                    // Get the attributes of one storeLocation
                    NamedNodeMap storeAttributes = storeList.item(i).getAttributes();
                    // Iterate through the attributes, setting the ones we care about
                    for (int j = 0; j < storeAttributes.getLength(); j++) {
                        // Attributes with any other name are ignored. Because XML forbids
                        // repeating an attribute in one element, each setter runs at most once per
                        // record.
                        String tmpNodeName = storeAttributes.item(j).getNodeName();

                        // These are separate ifs rather than else-ifs. Since the names are all
                        // distinct, at most one of them can match a given attribute.
                        if (tmpNodeName.equals(NODENAME_SITE)) {
                            storeLocation.setSite(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_STORE_NUM)) {
                            storeLocation.setStoreNum(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_STORE_NAME)) {
                            storeLocation.setStoreName(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_ADDRESS)) {
                            storeLocation.setAddress(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_CITY)) {
                            storeLocation.setCity(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_STATE)) {
                            storeLocation.setState(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_ZIP)) {
                            storeLocation.setZip(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_PHONE)) {
                            storeLocation.setPhone(storeAttributes.item(j).getNodeValue());
                        }
                        if (tmpNodeName.equals(NODENAME_LATITUDE_E6)) {
                            // For example, a value of "39.123456" is written with a decimal point,
                            // so parseInt fails and the catch below stores 0.
                            String latE6 = storeAttributes.item(j).getNodeValue();
                            // latitude is in microdegrees
                            // produce an integer which is latitude without a decimal point
                            // for example: 39123456 represents valid latitude 39.123456
                            try {
                                // Integer.parseInt accepts a leading minus sign, so southern
                                // latitudes such as -33868820 parse directly.
                                storeLocation.setLatitudeE6(Integer.parseInt(latE6));
                            } catch (Exception e) {
                                e.getMessage();
                                // A 0 here cannot be told apart from a true latitude of 0, the
                                // equator.
                                storeLocation.setLatitudeE6(0);
                            }
                        }
                        if (tmpNodeName.equals(NODENAME_LONGITUDE_E6)) {
                            String lonE6 = storeAttributes.item(j).getNodeValue();
                            // longitude is in microdegrees
                            // produce an integer which is longitude without a decimal point
                            // for example: -74987654 represents valid longitude -74.987654
                            try {
                                // Values outside the int range also land in the catch, but ±180
                                // degrees is 180000000, which fits in an int.
                                storeLocation.setLongitudeE6(Integer.parseInt(lonE6));
                            } catch (Exception e){
                                e.getMessage();
                                // As with latitude, 0 also stands for a real longitude on the
                                // prime meridian.
                                storeLocation.setLongitudeE6(0);
                            }
                        }
                    }
                    // Records are appended in element order, so list index i matches the i-th
                    // storeLocation in the document.
                    storeLocations.add(storeLocation);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            // This replaces any status already chosen from the root attribute, including SUCCESS,
            // when a later step throws.
            statusCode = EStickerActivity.StatusCodes.ERROR_PARSING_XML;
        }
        // The list is never null: it is empty on any non-success status or on a parse failure.
        return storeLocations;
    }


    /**
     * The result is three lines: the address, then "city, state zip", then the phone. A record
     * built with the no-argument constructor and never filled gives "\n,  \n".
     */
    public String getStoreInfo() {
        // parse the address info into one string
        return this.getAddress()+"\n"+this.getCity()+", "+this.getState()+" "+this.getZip()+"\n"+this.getPhone();
    }

    public String getStoreName() {
        return storeName;
    }
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getZip() {
        return zip;
    }
    public void setZip(String zip) {
        this.zip = zip;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getStoreNum() {
        return storeNum;
    }
    public void setStoreNum(String storeNum) {
        this.storeNum = storeNum;
    }
    public String getSite() {
        return site;
    }
    public void setSite(String site) {
        this.site = site;
    }
    public int getLatitudeE6() {
        return latitudeE6;
    }
    public void setLatitudeE6(int latitudeE6) {
        this.latitudeE6 = latitudeE6;
    }
    public int getLongitudeE6() {
        return longitudeE6;
    }
    public void setLongitudeE6(int longitudeE6) {
        this.longitudeE6 = longitudeE6;
    }
}
