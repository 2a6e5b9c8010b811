package de.fenlenex.itraceheitelcommlib.viewer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Decoder for GetImage-text/multipart-responses. The first response part is a hash containing additional
 * properties, the following parts contain the binary data of the pictures.
 */
public class ImageResponseMultipartDecoder
{
	/**
	 * Classname for debugging
	 */
    @SuppressWarnings("unused")
    private static final String TAG = ImageResponseMultipartDecoder.class.getSimpleName();

    /**
     * Hash of additional properties retrieved from response
     */
    private Properties properties = null;

    /**
     * Width of received picture
     */
    private int destinationWidth = 512;

    /**
     * height of received picture
     */
    private int destinationHeight = 384;

    /**
     * width of image in I Trace
     */
    private int width = 512;

    /**
     * height of image in I Trace
     */
    private int height = 384;

    /**
     * response data conversion to use for conversion from byte array to string (needed for boundaries)
     */
    private String charset = "";

    /**
     * The list of images decoded from the response
     */
    private List<HTRawImage> pictureList = new LinkedList<>();

    /**
     * Constructor, initialize without content
     */
    public ImageResponseMultipartDecoder()
    {
    }

    /**
     * Decode the response stream, set picture image and properties
     *
     * @param inputStream Input stream to decode
     * @param charset     Character set to encode the multipart response
     * @param maxSize     maximum allowed feed size
     * @return true, on success, false on error
     *
     * @throws java.io.IOException May be thrown by inputStream operations
     * @throws SocketTimeoutException May be thrown by inputStream
     * operations
     */
    public boolean decode(InputStream inputStream, String charset, long maxSize) throws IOException, SocketTimeoutException
    {
        // no stream, nothing to do
        if (inputStream == null)
            return false;

        // will receive input stream contents
        Writer writer = new StringWriter();

        // decoding buffer size (for byte to character)
        final int BUFFER_LENGTH = 4096;
        // Characters, not bytes, are buffered: the whole response is decoded to text with the
        // chosen charset and split on the boundary as a string.
        char[] buffer = new char[BUFFER_LENGTH];
        int n;

        // default to return null, if nothing else gets set
        Properties curHeaderData = null;

        // default to ISO-8859-1 resulting in 1:1
        // conversion
        this.charset = charset == null ? "ISO-8859-1" : charset;

        // get complete input stream as string (bytes are not 1:1 character because of potential multi-byte utf-8 encodings)
        Reader reader = new BufferedReader(new InputStreamReader(inputStream, this.charset));

        // reset counter for reading
        int counter = 0;

        //read data (sync)
        while ((n = reader.read(buffer)) != -1)
        {
            // The writer keeps every chunk, so the complete response is held in memory before any
            // part is parsed.
            writer.write(buffer, 0, n);

            //if a max size is given, only read the header data to obtain
            //the destinationResolution
            if (counter == 0 && maxSize > 0)
            {
                // The size check runs only on the first chunk read (at most 4096 chars), so the
                // properties part must fall inside that chunk to be seen here.
                String allData = writer.toString();
                // The boundary is the first line without its '\n'; a trailing '\r' stays part of
                // the boundary.
                String boundary = allData.substring(0, allData.indexOf('\n'));
                // split() treats the boundary as a regular expression, so regex metacharacters in
                // it change how parts are cut.
                String[] parts = allData.split(boundary);

                // Parsing parts[1] with "=" also updates destinationWidth/destinationHeight when
                // it holds "destinationresolution"; without that key the defaults apply, e.g. 512
                // x 384 = 196608 compared with maxSize.
                if (parts.length > 1)
                {
                    //read header data from first section
                    curHeaderData = readProperties(parts[1], "=");

                    // return false, if maxSize is exceeded
                    if (destinationHeight * destinationWidth > maxSize)
                        return false;
                }
            }
            // After the first chunk the counter is non-zero, so the size check never runs again.
            counter++;
        }
        //close input stream
        inputStream.close();

        String allData = writer.toString();


        // check for null
        if (allData == null || allData.length() <= 0)
            return false;

        // reset counter for the parts
        counter = 0;

        // reset the picture list
        pictureList = new LinkedList<>();


        // first line indicates string splittet between object data
        String boundary = allData.substring(0, allData.indexOf('\n'));
        // Part 0 is the text before the first boundary, part 1 the properties and every later part
        // an image; the counter below follows this order.
        String parts[] = allData.split(boundary);

        // analyse the parts
        // first is the (empty) text before the first boundary
        // second holds the properties
        // all others are image content
        for (String curPart : parts)
        {
            // default to no data
            String curData = "";
            String curHeader = "";
            boolean writeToHeader = true;
            // Lines are re-joined with "\r\n", so curData carries an extra trailing "\r\n";
            // readRawImage cuts it off again via Content-Length.
            String[] lines = curPart.split("\r\n");

            for (String curLine : lines)
            {
                // lines after the first empty line belong to the data
                if (!writeToHeader)
                    curData += curLine + "\r\n";
                else
                    curHeader += curLine + "\r\n";


                // if line is empty - next line contains binary data
                if (curLine.length() == 0)
                {
                    // The blank line separating header from data is itself appended to the header.
                    // Later blank lines inside the data re-run the parse on the unchanged header
                    // and give the same result.
                    writeToHeader = false;

                    // decode the header fields of the part
                    curHeaderData = readProperties(curHeader, ":");
                }
            }
            // check if something is contained
            if (curData.length() > 0)
            {
                // for the properties part set properties
                if (counter == 1)
                {
                    // read properties, no data conversion needet
                    properties = readProperties(curData, "=");

                }
                //set all pictures
                if (counter >= 2)
                {
                    // curHeaderData holds this part's header fields; a part without Content-Length
                    // makes parseInt throw NumberFormatException.
                    pictureList.add(readRawImage(curData, Integer.parseInt(curHeaderData.getProperty("Content-Length")), curHeaderData.getProperty("Content-Type")));
                }
            }

            // count part
            counter++;
        }
        // Success also covers a response with no image parts; getRawImage() then returns null.
        return true;
    }

    /**
     * Read properties from a string with one key value pair per line, split by a given separator.
     *
     * @param strProperties Properties as key value pairs, one per line
     * @param split         Separator between key and value
     * @return The decoded properties
     */
    private Properties readProperties(String strProperties, String split)
    {
        // decoded properties
        Properties tmpProperties = new Properties();

        // A null input yields an empty Properties object.
        if (strProperties != null)
        {
            // lines to decode
            String[] lines = strProperties.split("\r\n");

            // split them by the separator
            for (String curLine : lines)
            {
                // The separator is used as a regex; a line splitting into more than two pieces
                // (e.g. a value containing ':') is dropped.
                String[] props = curLine.split(split);

                // add key with value
                if (props.length == 2)
                {
                    // Key matching is exact and case-sensitive, before trimming.
                    // "destinationresolution=640x480" sets 640 x 480; a non-numeric side throws
                    // NumberFormatException.
                    if (props[0].compareTo("destinationresolution") == 0)
                    {
                        String[] rect = props[1].split("x");
                        if (rect.length == 2)
                        {
                            destinationWidth = Integer.valueOf(rect[0]);
                            destinationHeight = Integer.valueOf(rect[1]);
                        }
                    }

                    // Header parsing with ":" reaches this check too, so any matching key updates
                    // width and height, overwriting values set through setWidth/setHeight.
                    if (props[0].compareTo("resolution") == 0)
                    {
                        String[] rect = props[1].split("x");
                        if (rect.length == 2)
                        {
                            width = Integer.valueOf(rect[0]);
                            height = Integer.valueOf(rect[1]);
                        }
                    }

                    // Example: "Content-Length: 1234" is stored as key "Content-Length", value
                    // "1234".
                    tmpProperties.setProperty(props[0].trim(), props[1].trim());
                }
            }
        }

        return tmpProperties;
    }

    /**
     * Create raw image with data from multipart response
     *
     * @param rawHTImage  Data from multipart response
     * @param contentSize Size of content from value of property "Content-Length", in bytes
     * @param rawType     Value of property "Content-Type"
     * @return New raw image
     * @throws IOException May be thrown, if data extraction fails
     */
    private HTRawImage readRawImage(String rawHTImage, int contentSize, String rawType) throws IOException
    {
        // Only a negative length is rejected; zero gives an empty image.
        if (contentSize < 0)
            throw new IOException("Invalid Content-Length: " + contentSize);

        // bytes of the part as received
        byte[] partData;
        try
        {
            // Re-encoding with the charset used for decoding restores the received bytes only for
            // a byte-per-char charset such as ISO-8859-1.
            partData = rawHTImage.getBytes(charset);
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing, the data buffer stays empty
            partData = new byte[0];
        }

        // data buffer, never larger than the data actually received
        byte[] rawImage = new byte[Math.min(contentSize, partData.length)];

        // read data from string
        ByteArrayInputStream bis = new ByteArrayInputStream(partData);
        try
        {
            // rawImage is never longer than partData, so one read fills it. Example:
            // Content-Length 1000 with 1002 part bytes keeps the first 1000.
            bis.read(rawImage);
        }
        finally
        {
            bis.close();
        }

        // create new image with all data contained
        HTRawImage res = new HTRawImage();
        res.setData(rawImage);
        res.setType(rawType);
        return res;
    }


    /**
     * Returns properties with additional (non-picture) information
     *
     * @return properties with additional (non-picture) information
     */
    public Properties getProperties()
    {
        // Null until a decode reaches a properties part; a later response without one leaves the
        // earlier properties in place.
        return properties;
    }

    /**
     * Returns the first image from the received response or null, if nothing was received
     *
     * @return Received image data of first image
     */
    public HTRawImage getRawImage()
    {
        return pictureList.size() > 0 ? pictureList.get(0) : null;
    }

    /**
     * the list of decoded pictures
     *
     * @return The list of images decoded from multipart response
     */
    public List<HTRawImage> getPictureList()
    {
        // decode() replaces this list, so a reference kept by a caller still holds the earlier
        // images.
        return pictureList;
    }

    /**
     * Width of decoded image
     *
     * @return destination width of decoded image
     */
    public int getDestinationWidth()
    {
        // Keeps the last parsed value across decodes; 512 until a destinationresolution is read.
        return destinationWidth;
    }

    /**
     * Height of decoded image
     *
     * @return destination height of decoded image
     */
    public int getDestinationHeight()
    {
        return destinationHeight;
    }

    /**
     * resolution width of image in I Trace
     *
     * @return width of decoded image in I Trace
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * resolution width of image in I Trace
     *
     * @param width width of decoded image in I Trace
     */
    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * resolution height of image in I Trace
     *
     * @return height of decoded image in I Trace
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * resolution height of image in I Trace
     *
     * @param height height of decoded image in I Trace
     */
    public void setHeight(int height)
    {
        this.height = height;
    }
}
