/*
 * Reads USB device match rules from an XML resource and tests connected devices against them.
 * loadFilters walks the parser event by event and hands each event to parseFilter, which keeps
 * only elements that carry at least one known numeric attribute. Each filter stores five criteria,
 * where -1 means "any value". matches first checks the vendor and product ids, then tries the
 * class triple at device level, then on each interface in turn.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solderia.coolbeat.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UsbDeviceFilter
{
	/**
	 * Each criterion is -1 when the XML omitted it, which turns that check off.
	 */
	private final int vendorId;
	private final int productId;
	private final int deviceClass;
	private final int deviceSubclass;
	private final int deviceProtocol;

	public UsbDeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol)
	{
		this.vendorId = vendorId;
		this.productId = productId;
		this.deviceClass = deviceClass;
		this.deviceSubclass = deviceSubclass;
		this.deviceProtocol = deviceProtocol;
	}

	@NonNull
	public static List<UsbDeviceFilter> loadFilters(@NonNull Context context)
	{
		XmlPullParser parser = context.getResources().getXml(R.xml.device_filter);
		List<UsbDeviceFilter> filters = new ArrayList<>();

		// This is 0 so the loop runs at least once; parser.next() replaces it before it is checked
		// again.
		int eventType = 0;

		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			try
			{
				eventType = parser.next();

				// Called for every event, not just start tags; on end tags, text and the end of
				// the document the attribute count is -1, so nothing is read and null comes back.
				UsbDeviceFilter filter = parseFilter(parser);

				if(filter != null)
					filters.add(filter);

			}
			catch(XmlPullParserException e)
			{
				Log.d("MIDIDriver", "XmlPullParserException", e);
				// A parse or read error stops the scan, but the filters collected so far are still
				// returned.
				break;
			}
			catch(IOException e)
			{
				Log.d("MIDIDriver", "IOException", e);
				break;
			}
		}

		return Collections.unmodifiableList(filters);
	}

	@Nullable
	public static UsbDeviceFilter parseFilter(@NonNull XmlPullParser parser)
	{
		int vendor = -1;
		int product = -1;
		int deviceClass = -1;
		int deviceSubclass = -1;
		int deviceProtocol = -1;

		int count = parser.getAttributeCount();

		for(int i = 0; i < count; i++)
		{
			String name = parser.getAttributeName(i);

			// Values are parsed as decimal; a NumberFormatException is not caught here or in
			// loadFilters.
			int value = Integer.parseInt(parser.getAttributeValue(i));

			if("vendor-id".equals(name))
				vendor = value;
			else if("product-id".equals(name))
				product = value;
			else if("class".equals(name))
				deviceClass = value;
			else if("subclass".equals(name))
				deviceSubclass = value;
			else if("protocol".equals(name))
				deviceProtocol = value;
		}

		// An element with no recognised attributes, such as a bare wrapper tag, yields no filter.
		if(vendor == -1 && product == -1 && deviceClass == -1 && deviceSubclass == -1 && deviceProtocol == -1)
			return null;

		return new UsbDeviceFilter(vendor, product, deviceClass, deviceSubclass, deviceProtocol);
	}

	/**
	 * For example, a filter with class 1, subclass 3 and protocol -1 matches (1, 3, 0) and (1, 3,
	 * 7) but not (1, 2, 0).
	 */
	private boolean matchesClass(int deviceClass, int deviceSubclass, int deviceProtocol)
	{
		return(this.deviceClass == -1 || deviceClass == this.deviceClass)
				&&(this.deviceSubclass == -1 || deviceSubclass == this.deviceSubclass)
				&&(this.deviceProtocol == -1 || deviceProtocol == this.deviceProtocol);
	}

	public boolean matches(@NonNull UsbDevice device)
	{

		if(vendorId != -1 && device.getVendorId() != vendorId)
			return false;

		if(productId != -1 && device.getProductId() != productId)
			return false;

		// A filter that sets no class fields matches here on vendor and product alone.
		if(matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol()))
			return true;

		// When the device-level class does not match, for example a device reporting class 0 with
		// a class 1 interface, a single matching interface is enough.
		int count = device.getInterfaceCount();

		for(int i = 0; i < count; i++)
		{
			UsbInterface intf = device.getInterface(i);

			if(matchesClass(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol()))
				return true;
		}

		return false;
	}
}
