/*
 * Parses an XML string of demo device entries into a list of DemoDevice objects once, at
 * construction, and exposes the list through getDemoDevices. The constructor encodes the string as
 * UTF-8 and passes the stream to parse. parse moves to the root tag and calls readDemoDevices,
 * which calls readDevice for each DemoDevice element. readDevice fills fields through readText,
 * and skip discards any other element with its subtree. An encoding, XML or IO error is logged,
 * and the list stays null.
 */
package com.ralretix.itrace.settings_helper;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDemoDeviceParser {
    /**
     * Passed to require so element names are matched without a namespace; parse also turns
     * namespace processing off.
     */
    private static final String ns = null;    // no namespace
    
    /**
     * Null if construction failed; otherwise one entry per DemoDevice element in document order,
     * possibly empty.
     */
    List<DemoDevice> mDemoDevices = null;
    
    public XmlDemoDeviceParser(String xmlString){
        try {
            mDemoDevices = parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(getClass().toString(), "Failed to decode demo device xml (unsupported encoding).");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e(getClass().toString(), "Failed to decode demo device xml (parse error).");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(getClass().toString(), "Failed to decode demo device xml (io exception).");
        }
    }
    
    public List<DemoDevice> getDemoDevices(){
        return mDemoDevices;
    }
    
    private List<DemoDevice> parse(InputStream in) throws XmlPullParserException, IOException{
        try {
            XmlPullParser parser = Xml.newPullParser();
            
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Skips the prolog and whitespace to the first start tag, so a root other than
            // DemoDevices fails the require in readDemoDevices with XmlPullParserException.
            parser.nextTag();
            return readDemoDevices(parser);
        } finally{
            // Closes the stream whether parsing returns or throws.
            in.close();
        }
    }
    
    private List<DemoDevice> readDemoDevices(XmlPullParser parser) throws XmlPullParserException, IOException{
        List<DemoDevice> demoDevices = new ArrayList<DemoDevice>();
        parser.require(XmlPullParser.START_TAG, ns, "DemoDevices");
        // Child elements are consumed through their own end tags by readDevice or skip, so the
        // END_TAG that stops this loop is the root's.
        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            
            String name = parser.getName();
            
            if(name.equals("DemoDevice")){
                demoDevices.add(readDevice(parser));
            } else {
                skip(parser);
            }
        }
        
        return demoDevices;
    }
    
    private DemoDevice readDevice(XmlPullParser parser) throws XmlPullParserException, IOException{
        DemoDevice dd = new DemoDevice();
        
        parser.require(XmlPullParser.START_TAG, ns, "DemoDevice");
        // A repeated child tag overwrites the earlier value; a missing one leaves its string null
        // or its int 0.
        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
           String name = parser.getName();
           if(name.equals("sName")){
               dd.setName(readText(parser));
           } else if(name.equals("sSiteName")){
               dd.setSiteName(readText(parser));
           } else if(name.equals("sAddress")){
               dd.setAddress(readText(parser));
           } else if(name.equals("iControlPort")){
               // Integer.parseInt throws NumberFormatException on non-numeric text or on the empty
               // string readText returns for an element without text, and the constructor does not
               // catch it.
               dd.setCtrlPort(Integer.parseInt(readText(parser)));
           } else if(name.equals("iRtspPort")){
               dd.setRtspPort(Integer.parseInt(readText(parser)));
           } else if(name.equals("sUsername")){
               dd.setUsername(readText(parser));
           } else if(name.equals("sPassword")){
               dd.setPassword(readText(parser));
           } else if(name.equals("iDeviceType")){
               dd.setDeviceType(Integer.parseInt(readText(parser)));
           } else {
                skip(parser);
            }
        }
        
        return dd;
    }
    
    /**
     * Requires the parser on a START_TAG and consumes that element with all its descendants,
     * ending on its matching END_TAG. For <a><b/></a>, depth goes 1, then 2 at <b>, 1 at </b>, 0
     * at </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException{
        if(parser.getEventType() != XmlPullParser.START_TAG){
            throw new IllegalStateException();
        }
        int depth = 1;
        while(depth != 0){
            switch(parser.next()){
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Leaves the parser on the element's END_TAG. For an empty element such as <sName/>, next()
     * lands on the END_TAG directly and "" is returned; a child tag after the text makes nextTag
     * throw.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Plain holder for one device's settings; as a non-static inner class, each instance belongs
     * to an enclosing parser.
     */
    public class DemoDevice{
        private String mName;
        private String mSiteName;
        private String mAddress;
        private String mUsername;
        private String mPassword;
        private int mDeviceType;
        private int mCtrlPort;
        private int mRtspPort;
        
        public int getDeviceType(){
            return mDeviceType;
        }
        public void setDeviceType(int deviceType){
            mDeviceType = deviceType;
        }
        public String getName() {
            return mName;
        }
        
        public void setName(String name) {
            mName = name;
        }
        
        public String getSiteName() {
            return mSiteName;
        }
        
        public void setSiteName(String siteName) {
            mSiteName = siteName;
        }
        public String getAddress() {
            return mAddress;
        }
        public void setAddress(String address) {
            this.mAddress = address;
        }
        public String getUsername() {
            return mUsername;
        }
        public void setUsername(String username) {
            this.mUsername = username;
        }
        public String getPassword() {
            return mPassword;
        }
        public void setPassword(String password) {
            this.mPassword = password;
        }
        public int getCtrlPort() {
            return mCtrlPort;
        }
        public void setCtrlPort(int ctrlPort) {
            this.mCtrlPort = ctrlPort;
        }
        public int getRtspPort() {
            return mRtspPort;
        }
        public void setRtspPort(int rtspPort) {
            this.mRtspPort = rtspPort;
        }
        /**
         * Ports, device type and password are left out.
         */
        public String toString(){
            return getName() + " ; " + getSiteName() + " ; " + getAddress() + " ; " + getUsername();
        }
    }
}
