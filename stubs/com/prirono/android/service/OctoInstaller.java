// Stand-in for the streaming client's service package (com.prirono.android.service.OctoInstaller):
// the XML and ABI helpers that the client glue calls.
package com.prirono.android.service;

import android.content.Context;
import android.os.Build;

import org.w3c.dom.Document;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class OctoInstaller {

    /** The parsed file, or null when it is missing or not XML. */
    public static Document readXML(File file) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeXML(Document doc, File file) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new IOException("Cannot write " + file, e);
        }
    }

    /** The device's preferred ABI. */
    public static String detectCpuAbi(Context context) {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }
}
