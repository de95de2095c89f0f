/*
 * Loads a carrier-specific XML menu definition from the system image, builds a tree of
 * ContainerItem nodes from it, and tracks which node is currently being browsed. The single shared
 * instance comes from getInstance, which must be called with a Context before loadContainer,
 * because parsing and every error message read resources through that Context. loadContainer picks
 * a file path (SIM operator, then MCC fallback, then a language-specific default), checks two
 * override locations, and hands the file to loadNodesElements. That method turns each top-level
 * element into an item carrying a launch Intent and reads the main element's bar settings.
 * setLocation and doAction then work on currentLocation, and the nested adapter renders that
 * node's children as grid or list cells.
 */
package com.motorola.container.movistargeneric;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContainerManager {
	/**
	 * When this redirect file exists, the text of its first path element is prefixed to the
	 * carrier file name to form another candidate location, which is used only if that file exists
	 * too.
	 */
	private static final String ODM_XML_LOCATION = "/system/etc/container_redirectme.xml"; 

	/**
	 * Constantes utilizadas para el parseo del XML
	 */
	private static final String XML_LOCATION = "/system/etc/";

	/**
	 * Carrier files are named "<code>_container_latam.xml" under XML_LOCATION, so operator X maps
	 * to /system/etc/X_container_latam.xml.
	 */
	private static final String XML_NAME = "container_latam.xml";
	
	/**
	 * Title of the synthetic root item, and the value an element's root tag must hold (compared
	 * case-insensitively) to be attached directly under it.
	 */
	public static final String ROOT = "root";
	
	/**
	 * Element holding the main screen's title, icon, layout, tone, version and font; it is skipped
	 * when items are built.
	 */
	private static final String MAIN = "main";
	

	private static final String TAG_TITLE = "title";
	
	/**
	 * Element names from here to LATEAPP are matched case-insensitively in addItem to pick the
	 * item type and Intent builder; an element with any other name becomes a FOLDER item with a
	 * null Intent.
	 */
	public static final String APPLICATION = "app";

	public static final String FOLDER = "folder";
	
	private static final String TAG_HEAD = "head";
	
	public static final String HTML = "htmlFile";
	

	/**
	 * The adapter compares its layout with GRID exactly; any other value, "list" included, gets
	 * the list cell.
	 */
	public static final String GRID = "grid";
	public static final String LIST = "list";
	
	public static final String URL = "url";
	
	public static final String DIAL = "dial";
	
	public static final String POPUP = "popup";	
	
	public static final String LATEAPP = "lateApp";

	/**
	 * Constantes utilizadas por el XML
	 */
	private static final String TAG_ICON = "icon";
	
	private static final String TAG_WALLPAPER = "wallpaper";
	
	private static final String TAG_TONE = "tone";
	
	private static final String TAG_VERSION = "version";
	
	/**
	 * The text colour is read from the "font" tag.
	 */
	private static final String TAG_COLOR = "font";
	
	/**
	 * Same string as ROOT; each item's parent title is read from this child tag.
	 */
	private static final String TAG_PARENT = "root";
	
	private static final String TAG_LAYOUT = "layout";
	
	private static final String TAG_DESCRIPTION = "desc";
	
	private static final String TAG_PACKAGE = "package";
	
	private static final String TAG_NUMBER = "number";
	
	private static final String TAG_MESSAGE = "message";
	
	private static final String TAG_CLASS = "class";
	
	private static final String TAG_ADDRESS = "addr";
	
	private static final String TAG_POSITION = "position";
		
	private static final String TAG_LOCATION = "location";
	
	
	/**
	 * Extra keys that loadFolderTags puts on the FolderActivity intent.
	 */
	public static final String FOLDER_EXTRA_LAYOUT = "layout";
	
	public static final String FOLDER_EXTRA_LOCATION = "location";
	
	public static final String FOLDER_EXTRA_WALLPAPER = "wallpaper";	
	
	public static final String FOLDER_EXTRA_TONE = "tone";
	
	public static final String FOLDER_EXTRA_COLOR = "color";
	
	public static final String FOLDER_EXTRA_PARENT = "parent";
	
	public static final String POPUP_EXTRA_MESSAGE = "message";
	
	public static final String POPUP_EXTRA_HEAD = "head";
	
	private static final String PROTOCOL_TEL = "tel:";
	
	/**
	 * Addresses that start with none of the http, https or market prefixes get PROTOCOL_HTTP put
	 * in front.
	 */
	private static final String PROTOCOL_HTTP = "http://";
	
	private static final String PROTOCOL_HTTPS = "https://";
	
	private static final String PROTOCOL_FILE = "file:///";
	
	private static final String PROTOCOL_MARKET = "market://";
	
	private static final String HTML_MIME_TYPE = "text/html";
	
	private static final String HTML_VIWER_PACKAGE = "com.android.htmlviewer";
	
	private static final String HTML_VIWER_CLASS = ".HTMLViewerActivity";
	
	/**
	 * Static and refreshed on every getInstance call; the adapter uses it to look up late-app
	 * labels and icons.
	 */
	private static PackageManager pkManager = null;
	
	/**
	 * Path of the last XML parsed without error, kept across calls; it stays null until the first
	 * load, and is reused for reloads in airplane mode and by packageLateAppCheck.
	 */
	private static String lastPLMNLoaded= null;
	
	/**
	 * Set true by the first getInstance call, when the carrier list is loaded.
	 */
	public static boolean isLoadingFirstScreen = false; 
	
	/**
	 * Recomputed in loadContainer from lastPLMNLoaded, and set true in getXmlCarrierPath when no
	 * SIM is present.
	 */
	private boolean firstTime = true;
	
	/**
	 * Caches a list cell's child views in the cell's tag, so recycled cells skip findViewById.
	 */
	static class ViewHolderList {
		ImageView imageView;
		LinearLayout linear;
		LinearLayout insideLinear;
		TextView textView;
		TextView description;
		}
	
	
	/**
	 * Same caching for a grid cell: just an image and a title.
	 */
	static class ViewHolderGrid {
	ImageView imageView;
    LinearLayout linear;            
	TextView  textView;
	}
	
	/**
	 * Operator codes from R.array.carriers, loaded once; entry 0 also names the language-specific
	 * default file.
	 */
	private String[] AVAILABLE_PLMN;
	
	/**
	 * Logo barra superior
	 */
	private String titleBar = "";

	/**
	 * Icono solapa principal 
	 */
	private String mainIconBar = "";	
	
	/**
	 * Layout de cada item
	 */
	private String layoutType = "";
	
	/**
	 * Color de las letras
	 */
	private String color = "";
	
	/**
	 * Version del XML
	 */
	private String version = "";
	
	/**
	 * Sonido usado como pre-aviso
	 */
	private String tone;
	
	/**
	 * Packages named by lateApp elements. Entries are only added here, so the set builds up across
	 * reloads.
	 */
	private HashSet<String> packageLateApp = new HashSet<String>();	
	
	
	/**
	 * Contexto de la aplicacion
	 */
	private Context ct;
	
	/**
	 * Elemento raiz
	 */
	private ContainerItem root;
	
	/**
	 * Ubicación actual
	 */
	private ContainerItem currentLocation;
	
	/**
	 * Constructor
	 */
	private ContainerManager() {
		// ct is still null here, because the instance is built when the class initializes;
		// getInstance stores the Context later.
		root = new ContainerItem(ContainerManager.ROOT, null, null, null, null, null,ct ,null);
		currentLocation = root;
	}
	
	/**
	 * Obtiene la ubicación actual
	 * @return
	 */
	public ContainerItem getCurrentLocation()
	{
		return currentLocation;
	}
	
	
	/**
	 * Instancia del singleton
	 */
	private static ContainerManager instance = new ContainerManager();
	
	/**
	 * Obtiene la instancia del ContainerManager
	 * @param ct
	 * @return
	 */
	public static ContainerManager getInstance(Context ct) {		
		// Each call replaces the stored Context, so resources, intents and toasts use whichever
		// Context called last.
		instance.ct = ct;		
		pkManager = ct.getPackageManager();
		// The null check means the carrier array is read only once per process.
		if (instance.AVAILABLE_PLMN == null) {
			instance.AVAILABLE_PLMN = ct.getResources().getStringArray(R.array.carriers);
			isLoadingFirstScreen = true;
		}
		return instance;
	}
	
	/**
	 * Cambia la ubicación en el arbol
	 * @param location
	 */
	public void setLocation(String location) {
		// When no title matches, currentLocation stays as it was.
		find(location);
	}

	/**
	 * Obtiene el titulo de la ubicación actual
	 * @return
	 */
	public String getLocation() {
		return currentLocation.getTitle();
	}

	/**
	 * Obtiene el padre de la ubicación actual
	 * @return
	 */
	public String getParent() {
		return currentLocation.getParent();
	}
	
	
	/**
	 * Resolution order: the computed carrier path, then the same file name in the subdirectory
	 * named by mdb, then the redirect file's target; a later candidate is only checked if the
	 * earlier override is absent.
	 */
	public void loadContainer() {
		String xmlFileUrl_Carrier = null;
        try {
            // Throws nothing checked, so an IOException caught below can only come from opening
            // the chosen file.
            xmlFileUrl_Carrier = getXmlCarrierPath();
            
            // Primero se busca si esta el XML en movistargeneric
            Pattern p = Pattern.compile(XML_LOCATION);
            // XML_LOCATION is compiled as a regex, but its slashes and letters have no special
            // meaning, so replaceFirst swaps the leading directory literally:
            // /system/etc/X_container_latam.xml becomes the same name under the mdb subdirectory.
            String mdb=XML_LOCATION+"movistargeneric/";
            String xmlConfigurationH3gPath = p.matcher(xmlFileUrl_Carrier).replaceFirst(mdb);	       
	        File XmlH3gFile = new File(xmlConfigurationH3gPath);
	        //Si esta el XML en movistargeneric lo mostramos de ahi. En caso contrario continuamos ejecutado la logica
	        if (XmlH3gFile.exists()){
	        	xmlFileUrl_Carrier=xmlConfigurationH3gPath;
	        } else {
	        
            // XML de redireccion del ODM en la ruta /system/etc/container_redirectme.xml
            File XmlRedirectMeFile = new File(ODM_XML_LOCATION);
	        if (XmlRedirectMeFile.exists()){
                // The substring strips the directory, leaving "X_container_latam.xml", which
                // readODMXmlCarrier appends to the redirect path.
                String xmlConfigurationRedirectMePath = readODMXmlCarrier(xmlFileUrl_Carrier.substring(XML_LOCATION.length()),XmlRedirectMeFile);
                File XmlRedirectMePathMeFile = null;              
                if (xmlConfigurationRedirectMePath !=null){
                	XmlRedirectMePathMeFile =  new File(xmlConfigurationRedirectMePath);
                } 
                if (XmlRedirectMePathMeFile != null && XmlRedirectMePathMeFile.exists()){
                    xmlFileUrl_Carrier=xmlConfigurationRedirectMePath;
                }
	        	}
	        }
            
            
			File inputFile = new File(xmlFileUrl_Carrier);
			// True while nothing has been loaded yet in this process.
			firstTime = lastPLMNLoaded == null; 
			if (xmlFileUrl_Carrier.equals(lastPLMNLoaded) && !firstTime) {
				if (lastPLMNLoaded.contains("default")) {
				}
			}

			// En modo avion se recarga el ultimo XML cargado
			if (ContainerWidget.isApmModeOn(this.ct) && lastPLMNLoaded!=null){
				File inputFileReloadLastPLMN=new File(lastPLMNLoaded);
				loadNodesElements(lastPLMNLoaded, inputFileReloadLastPLMN);
				
			}else{
			loadNodesElements(xmlFileUrl_Carrier, inputFile);
            
			}
		} catch (IOException e) {
			// Only a missing file reaches here; format errors are already RuntimeExceptions and
			// pass straight through. The rethrown message adds the path and either a default label
			// or the carrier string.
			e.printStackTrace();
			String carrier_name;
			if (xmlFileUrl_Carrier.contains("default")) {
				carrier_name = "Container default";
			} else {
				carrier_name = ct.getResources().getText(R.string.carrier)
						.toString();
			}
			throw new RuntimeException(ct.getResources()
					.getText(R.string.xml_open_error).toString()
					+ ": "
					+ xmlFileUrl_Carrier
					+ " \n"
					+ carrier_name);
		}
		
	}

	/**
	 * Obtiene la ruta del XML indicada en el XML de redireccion
	 * @param xmlFileName
	 * @param XmlRedirectMeFile
	 * @return
	 */
	private String readODMXmlCarrier(String xmlFileName, File XmlRedirectMeFile) {
		// Returns null when the redirect file can't be opened. A parse failure becomes a
		// RuntimeException with the format-error text.
		String xmlFilePath = null;
		InputStream inputStream= null;
		try {
			inputStream = new FileInputStream(XmlRedirectMeFile);
		}
		catch (FileNotFoundException e1) {                                                   
			return xmlFilePath;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
	        doc = db.parse(inputStream);
	        doc.getDocumentElement().normalize();
		} 
		catch (Throwable tfe) {
			throw new RuntimeException(ct.getResources()
					.getText(R.string.xml_format_error).toString());
		}
		finally {
			try { inputStream.close(); } catch (IOException e) {}
		}

		// Expects at least one path element whose first child is its text; that text is joined
		// directly to the file name, so "/a/b/" plus "X_container_latam.xml" gives
		// /a/b/X_container_latam.xml.
		Node redirectXmlContainer = doc.getElementsByTagName("path").item(0);
		NodeList nodesRedirectContainer =  redirectXmlContainer.getChildNodes();
		xmlFilePath =  nodesRedirectContainer.item(0).getNodeValue()+xmlFileName;

		return xmlFilePath;
	}
	
	/**
	 * Rebuilds the whole tree from one file in two passes: first every non-main child element of
	 * the document element becomes an item, in document order; then each main element sets the bar
	 * fields. lastPLMNLoaded is updated only after both passes finish.
	 */
	private void loadNodesElements(String xmlFileUrl_Carrier, File inputFile)
			throws FileNotFoundException {
		// Children are cleared before the file is opened, so a missing file leaves the tree empty.
		root.removeAllChilds();
		InputStream inputStream = new FileInputStream(inputFile);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Get the root node and its elements
		Node rootNode = null;
		Node childNode = null;
		NodeList nodes =  null;
		NodeList mainNodes =  null;
		Document doc;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			
	        doc = db.parse(inputStream);
	        doc.getDocumentElement().normalize();
		} 
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.xml_format_error).toString());
		}
		finally {
			try { inputStream.close(); } catch (IOException e) {}
		}

		// Takes the first element child of the document, skipping comments or processing
		// instructions that come before it.
		for (int i = 0; i < doc.getChildNodes().getLength(); i++) {
			rootNode = doc.getChildNodes().item(i);
			if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
				nodes = rootNode.getChildNodes();
				break;
			}
		}
		// Run first the elements inside the root node
		for (int i = 0; i < nodes.getLength(); i++) {
			childNode = nodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE && !childNode.getNodeName().equals(ContainerManager.MAIN)) {
				addItem((Element) childNode);
			}
		}

		// Run the elements into the node main
		mainNodes= doc.getElementsByTagName(ContainerManager.MAIN);

		for (int i = 0; i < mainNodes.getLength(); i++) {
			childNode = mainNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				initMainScreen(childNode.getNodeName(), (Element) childNode);
			}
		}

		lastPLMNLoaded = xmlFileUrl_Carrier;
	}
	

	/**
	 * For a package named by a lateApp entry, the last file is parsed again, so that entry's
	 * Intent is rebuilt against the package's current install state.
	 */
	public void packageLateAppCheck(String pkgName) {
		if (packageLateApp.contains(pkgName)) {
			File inputFile = new File(lastPLMNLoaded);
			try {
				loadNodesElements(lastPLMNLoaded, inputFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException(ct.getResources().getText(R.string.xml_open_error).toString()
								+ ": "
								+ lastPLMNLoaded
								+ " \n "
								+ ct.getResources().getText(R.string.carrier).toString());
			}
		}
	}
	
	/**
	 * Required form: a missing or empty tag throws.
	 */
	private String getNodeValue(Element element, String nodeLable) {
		return getNodeValue(element, nodeLable, false);
	}
	
	/**
	 * Finds the first descendant element with the label at any depth and returns its first child's
	 * value, so <title>News</title> yields "News". A missing tag or an empty element like <title/>
	 * throws inside the try; optional then returns null, otherwise the error is wrapped in a
	 * RuntimeException.
	 */
	private String getNodeValue(Element element, String nodeLabel, boolean optional){
            String tag = null;
            try {
                Element e = (Element) element.getElementsByTagName(nodeLabel).item(0);
                tag = e.getChildNodes().item(0).getNodeValue();
            } catch (Throwable t) {
                if (!optional) {
                    throw new RuntimeException(t);
                }
            }

            return tag;
        }
	
	/**
	 * Inicializa los elementos para la pantalla principal
	 */
	private void initMainScreen(String layout, Element treeElement) {
		// title, icon, layout and font are required, and tone and version may be null. Any failure
		// is replaced by the main_tags_error message, and each call overwrites the fields.
		try {
			titleBar = getNodeValue(treeElement, ContainerManager.TAG_TITLE);
			mainIconBar = getNodeValue(treeElement, ContainerManager.TAG_ICON);
			layoutType = getNodeValue(treeElement, ContainerManager.TAG_LAYOUT);					
			tone = getNodeValue(treeElement, ContainerManager.TAG_TONE, true);					
			version = getNodeValue(treeElement, ContainerManager.TAG_VERSION, true);					
			color = getNodeValue(treeElement, ContainerManager.TAG_COLOR);
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.main_tags_error).toString());
		}
	}
	
	
	/**
	 * Agrega una entrada
	 * @param treeElement
	 */
	private void addItem(Element treeElement) {
		// title, icon and root are required for every item; layout, desc and position are
		// optional. The element name picks the type, and the FOLDER default leaves the Intent null
		// for unknown names.
		Intent intent = null;
		String title_item;
		String icon;
		String root;
		String layout;
		String description;
		String position;		
		String itemType = ContainerManager.FOLDER;
		
		try {
			title_item = getNodeValue(treeElement, ContainerManager.TAG_TITLE);					
			icon = getNodeValue(treeElement, ContainerManager.TAG_ICON);					
			root = getNodeValue(treeElement, ContainerManager.TAG_PARENT);					
			layout = getNodeValue(treeElement, ContainerManager.TAG_LAYOUT, true);					
			description = getNodeValue(treeElement, ContainerManager.TAG_DESCRIPTION, true);					
			position = getNodeValue(treeElement, ContainerManager.TAG_POSITION, true);
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.common_tags_error).toString());
		}

		if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.APPLICATION)) {
			itemType = ContainerManager.APPLICATION;
			intent = loadAppTags(treeElement);
		} else if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.LATEAPP)) {
			itemType = ContainerManager.LATEAPP;
			intent = loadLateAppTags(treeElement);
		} else if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.FOLDER)) {
			itemType = ContainerManager.FOLDER;
			intent = loadFolderTags(treeElement, title_item, root);
		} else if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.URL)) {
			itemType = ContainerManager.URL;
			intent = loadUrlTags(treeElement);
		} else if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.HTML)) {
			itemType = ContainerManager.HTML;
			intent = loadHtmlTags(treeElement);
		} else if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.POPUP)) {
			itemType = ContainerManager.POPUP;
			intent = loadPopupTags(treeElement);
		} else if (treeElement.getNodeName().equalsIgnoreCase(ContainerManager.DIAL)) {			
			itemType = ContainerManager.DIAL;
			intent = loadDialTags(treeElement);
		}
		
		ContainerItem ci = new ContainerItem(title_item, description, icon, root, layout, intent,this.ct,itemType);
		
		// A root tag equal to "root" in any case attaches the item at the top level, with a
		// position such as "0" passed as an index to addChildAt. A non-numeric position throws
		// NumberFormatException, since this is outside the try. Any other parent goes through
		// addChildToParent, which compares titles case-sensitively.
		if (ContainerManager.ROOT.equalsIgnoreCase(root)) {
			if (position != null) {				
				this.root.addChildAt(Integer.parseInt(position), ci);
			} else {
				this.root.addChild(ci);
			}
		} else {
			addChildToParent(ci);
		}
	}	
	
	/**
	 * Carga los datos del tree para el popup
	 * @param treeElement
	 * @return
	 */
	private Intent loadPopupTags(Element treeElement)
	{
		// Both message and head are required; they travel as extras to PopupActivity.
		Intent intent;
		String message;
		String head;
		
		try {
			message = getNodeValue(treeElement, ContainerManager.TAG_MESSAGE);					
			head = getNodeValue(treeElement, ContainerManager.TAG_HEAD);					
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.popup_tags_error).toString());
		}
		
		intent = new Intent(ct, PopupActivity.class);		
		intent.putExtra(ContainerManager.POPUP_EXTRA_MESSAGE, message);
		intent.putExtra(ContainerManager.POPUP_EXTRA_HEAD, head);
		return intent;
	}
	
	/**
	 * Carga los datos del tree para el numero
	 * @param treeElement
	 * @return
	 */
	private Intent loadDialTags(Element treeElement)
	{
		// number is required. The tel: URI gets the encoded form from replaceChars, while the
		// emergency check uses the raw number.
		Uri uri;
		Intent dial;
		String number;
		String code_call;
		
		try {
			number = getNodeValue(treeElement, ContainerManager.TAG_NUMBER); 
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.dial_tags_error).toString());
		}
				
		code_call = replaceChars(number);
		uri = Uri.parse(ContainerManager.PROTOCOL_TEL + code_call);
		// Emergency numbers get ACTION_DIAL, which only opens the dialer; every other number gets
		// ACTION_CALL, which places the call directly.
		if(PhoneNumberUtils.isEmergencyNumber(number)) {
	        dial = new Intent(Intent.ACTION_DIAL, uri);
        }
        else {
        	dial = new Intent(Intent.ACTION_CALL, uri);
        }
		
		return dial;
	}
	
	
	
	
	/**
	 * Carga los datos para el htmlViewer
	 * @param treeElement
	 * @return
	 */
	private Intent loadHtmlTags(Element treeElement)
	{
		Uri uri;
		Intent htmlFile;
		String path;
		
		try {
			path = getNodeValue(treeElement, ContainerManager.TAG_LOCATION); 
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.html_tags_error).toString());
		}
		
		uri = Uri.parse(PROTOCOL_FILE + path);
				
		htmlFile = new Intent();
		htmlFile.setAction(Intent.ACTION_VIEW);
		htmlFile.setClassName(HTML_VIWER_PACKAGE, HTML_VIWER_PACKAGE + HTML_VIWER_CLASS);
		htmlFile.setDataAndType(uri, HTML_MIME_TYPE);
		
		return htmlFile;		
	}
	
	
	
	
	
	
	/**
	 * Carga los datos para la URL
	 * @param treeElement
	 * @return
	 */
	private Intent loadUrlTags(Element treeElement)
	{
		// addr is required.
		Uri uri;
		String address;
		
		try {
			address = getNodeValue(treeElement, ContainerManager.TAG_ADDRESS); 
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.url_tags_error).toString());
		}
	  if (!address.startsWith(PROTOCOL_HTTP) && !address.startsWith(PROTOCOL_HTTPS) && !address.startsWith(PROTOCOL_MARKET)){
		  uri = Uri.parse(PROTOCOL_HTTP + address);
	  }else {uri = Uri.parse(address);}
		
		
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	
	/**
	 * Carga los datos para la carpeta
	 * @param treeElement
	 * @return
	 */
	private Intent loadFolderTags(Element treeElement, String title_item, String root)
	{
		// wallpaper and tone may be null, but layout and font are required here, so a folder
		// without a layout tag fails with folder_tags_error even though addItem reads layout as
		// optional. The folder's own title and its parent title go in as extras as well.
		Intent intent;
		String wallpaper;
		String tone;
		String layout;
		String color;
		
		try {
			wallpaper = getNodeValue(treeElement, ContainerManager.TAG_WALLPAPER, true);					
			tone = getNodeValue(treeElement, ContainerManager.TAG_TONE, true);					
			layout = getNodeValue(treeElement, ContainerManager.TAG_LAYOUT);					
			color = getNodeValue(treeElement, ContainerManager.TAG_COLOR);
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.folder_tags_error).toString());
		}
		
		intent = new Intent(ct, FolderActivity.class);
		intent.putExtra(ContainerManager.FOLDER_EXTRA_LOCATION, title_item);
		intent.putExtra(ContainerManager.FOLDER_EXTRA_WALLPAPER, wallpaper);
		intent.putExtra(ContainerManager.FOLDER_EXTRA_TONE, tone);
		intent.putExtra(ContainerManager.FOLDER_EXTRA_PARENT, root);
		intent.putExtra(ContainerManager.FOLDER_EXTRA_LAYOUT, layout);
		intent.putExtra(ContainerManager.FOLDER_EXTRA_COLOR, color);
		
		return intent;
	}
	
	/**
	 * package, class and addr are all required. The package is recorded before the lookup, so
	 * packageLateAppCheck recognises it whether or not it is installed.
	 */
	private Intent loadLateAppTags(Element treeElement) {
		String packagee;
		String class_String;
		String url;
		
		try {
			packagee = getNodeValue(treeElement, ContainerManager.TAG_PACKAGE);					
			class_String = getNodeValue(treeElement, ContainerManager.TAG_CLASS);
			url = getNodeValue(treeElement, ContainerManager.TAG_ADDRESS);
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.app_tags_error).toString());
		}
		
		PackageManager packageManager = ct.getPackageManager();
		packageLateApp.add(packagee);
		Intent intentAppFound;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which sends
			// control to the fallback web or market intent; the choice is fixed at parse time.
			packageManager.getPackageInfo(packagee, PackageManager.GET_ACTIVITIES);
			intentAppFound = new Intent();
			intentAppFound.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentAppFound.setClassName(packagee, class_String);
			// Make the intent package name explicit
			intentAppFound.setPackage(packagee);	
		} catch (PackageManager.NameNotFoundException e) {
			// Si la aplicacion no esta instalada se abre la direccion
			final Uri uri;
			if (!url.startsWith(PROTOCOL_HTTP) && !url.startsWith(PROTOCOL_HTTPS) && !url.startsWith(PROTOCOL_MARKET)){
				  uri = Uri.parse(PROTOCOL_HTTP + url);
			  }else {uri = Uri.parse(url);}
			intentAppFound = new Intent(Intent.ACTION_VIEW, uri);
		}
		return intentAppFound;
	}
	
	/**
	 * Carga los datos para la aplicacion
	 * @param treeElement
	 * @return
	 */
	private Intent loadAppTags(Element treeElement)
	{
		// No install check is made here; a launch failure surfaces in doAction as a toast.
		Intent intent;
		String app;
		String class_String;
		
		try {
			app = getNodeValue(treeElement, ContainerManager.TAG_PACKAGE);					
			class_String = getNodeValue(treeElement, ContainerManager.TAG_CLASS);					
		}
		catch (Throwable t) {
			throw new RuntimeException(ct.getResources().getText(R.string.app_tags_error).toString());
		}
		
		intent = new Intent();	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setClassName(app, class_String);
		
		return intent;
	}
		
	
	/**
	 * Agrega un elemento a un padre
	 * @param item
	 */
	private void addChildToParent(ContainerItem item) {
		 
		// Breadth-first walk from root using a list that grows as it is read. The first node whose
		// title equals the parent title gets the item, so with duplicate titles the shallowest,
		// earliest match wins.
		List<ContainerItem> items = new ArrayList<ContainerItem>();		 
		items.add(root);
		
		for (int i = 0; i < items.size(); i++) {
			ContainerItem ci = items.get(i);
			
			Iterator<ContainerItem> it = ci.getChilds();
			if (it != null) {
				while(it.hasNext()) {
					ContainerItem elem = it.next();
					items.add(elem);
				}
			}
			
			if (ci.getTitle().equals(item.getParent())) {
				ci.addChild(item);
				break;
			}
		}
		
	}
	
	
	/**
	 * Realiza la búsqueda del item recibido por parámetro
	 * @param location
	 */
	private void find(String location) {
		 
		// Same breadth-first walk as addChildToParent; the first node whose title equals location
		// becomes current.
		List<ContainerItem> items = new ArrayList<ContainerItem>();		 
		items.add(root);
		
		for (int i = 0; i < items.size(); i++) {
			ContainerItem ci = items.get(i);
			
			Iterator<ContainerItem> it = ci.getChilds();
			if (it != null) {
				while(it.hasNext()) {
					ContainerItem elem = it.next();
					items.add(elem);
				}
			}
			
			if (ci.getTitle().equals(location)) {
				currentLocation = ci;
				break;
			}
		}		
	}
	
	
	/**
	 * Reemplaza los caracteres
	 * @param number
	 * @return
	 */
	private String replaceChars(String number) {
		
		// Only # and + are percent-encoded: "+34#" becomes "%2B34%23".
		return number.replace("#", "%23").replace("+", "%2B");
	}
	
	
	
	/**
	 * Ejecuta la accion correspondiente al item 
	 * @param position
	 */
	public void doAction(int position) {
		 
		// position indexes the current node's children. Any Throwable, whether a bad index or a
		// failed launch inside itemAction, ends in the app_not_found_error toast.
		try {
			currentLocation.getChild(position).itemAction();
		} catch (Throwable t) {
			
			Toast.makeText(ct, R.string.app_not_found_error, Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * At the root, returns the title from the main element; inside a folder, returns that folder's
	 * title.
	 */
	public String getTitleBar() {
		if (currentLocation == root) {
			return titleBar;
		} else {
			return currentLocation.getTitle();
		}
	}

	
	public String getMainIconBar() {
		return mainIconBar;
	}
	
	
	/**
	 * The root uses the main element's layout; any other node uses its own layout value.
	 */
	public String getLayoutType() {
		if (currentLocation == root) {
			return layoutType;
		} else {
			return currentLocation.getLayout();
		}
	}

	
	public int getElementsCount() {
		return currentLocation.getChildCount();
	}
	
	
	public String getTone() {
		return tone;
	}
	
	
	public String getColor() {
		return color;
	}
	
	
	public String getXmlVersion() {
		return version;
	}
	
	
	/**
	 * Obtiene el nombre del XML correspondiente
	 * @return
	 */
	public String getXmlCarrierPath() {
		
		// Falls through three cases. An operator listed in the carrier array gives
		// "<operator>_container_latam.xml" with no language part. Failing that, one of the two MCC
		// values tested below gives "<mcc>_container_latam.xml". Otherwise the default "<first
		// carrier>_<language>_container_latam.xml" is used, with the language taken from the
		// default Locale, such as "es".
		TelephonyManager tel = (TelephonyManager)ct.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = tel.getSimOperator();		
		boolean simAbsent = tel.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
		String latamDefaultFile = XML_LOCATION + AVAILABLE_PLMN[0] + "_" + Locale.getDefault().getLanguage() + "_" + ContainerManager.XML_NAME;
		String fullPath;
		
		// With no SIM, the operator lookup is skipped and the MCC fallback decides.
		if (simAbsent) {		
			carrierName = null;
			firstTime = true;
		}
	
		
		if (carrierName != null) {
			
			for (int i = 0; i < AVAILABLE_PLMN.length; i++) {
				if (carrierName.equals(AVAILABLE_PLMN[i])) {
					fullPath = XML_LOCATION + carrierName + "_" + ContainerManager.XML_NAME;
					return fullPath;
				}
			}
			
		}
		
		//Buscando por MCC para ver si tenemos algun fallback soportado.
		final int mcc = ct.getResources().getConfiguration().mcc;
		if (mcc == 704 || mcc == 706){
			fullPath = XML_LOCATION + mcc + "_" + ContainerManager.XML_NAME;
		}else{
			fullPath = latamDefaultFile;
		}
		return fullPath;
		
	}
	
	/**
	 * Obtiene el contenedor root
	 * 
	 * @return
	 */
	public ContainerItem getRootElement()
	{
		return root;
	}

	/**
	 * Each call builds a new adapter. It reads currentLocation on every call rather than taking a
	 * snapshot, so it shows whichever node is current when the view asks.
	 */
	public ContainerItemImageAdapter getImageAdapter(String layout, String color) {
		return new ContainerItemImageAdapter(layout, color);
	}
	
	
	/**
	 * Image adapter para la clase
	 *
	 */
	private class ContainerItemImageAdapter extends BaseAdapter
	{
		/**
		 * layout decides between grid and list cells for the adapter's lifetime.
		 */
		private String color;
		private String layout;
		private int RED_COLOR_COMPONENT = 0x1F;
		private int BLUE_COLOR_COMPONENT = 0x1F;
		private int GREEN_COLOR_COMPONENT = 0x1F;
		
		
		public ContainerItemImageAdapter(String layout, String color)
		{
			this.layout = layout;
			this.color = color;
		}
		
		
		public int getCount() 
		{
			return currentLocation.getChildCount();
		}

		public Object getItem(int position) 
		{
			return currentLocation.getChild(position);
		}

		public long getItemId(int position) 
		{
			return 0;
		}
		
		/**
		 * Scans every installed package for one with this name and returns its label; otherwise
		 * the XML title is returned unchanged.
		 */
		private String getTitleLateApp(String packageName,String title) {
			String titleName = title;
			List<PackageInfo> listPI =  pkManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			
			 for (PackageInfo pInfo : listPI) {
				 if (pInfo.packageName.equals(packageName)){
					 titleName=pkManager.getApplicationLabel(pInfo.applicationInfo).toString();
					 break;
				 }
				
		  }				
				 return titleName;		  
		}
		
		/**
		 * Uses the installed app's icon when the package exists; otherwise it keeps the icon from
		 * the XML path.
		 */
		private Drawable getImageLateApp(String packageName,Drawable drawableIcon) {
			 Drawable d=drawableIcon;
			 try {
				 d = pkManager.getApplicationIcon(packageName);
			 } catch (PackageManager.NameNotFoundException eNF) {
				d = drawableIcon;
			 }									
             return d;    
		}
		
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			String imgURL = currentLocation.getChild(position).getIconPath();
			String title = currentLocation.getChild(position).getTitle();
			
			String description = currentLocation.getChild(position).getDescription();
			
			// Returns null when the file can't be decoded, and the image view then shows nothing.
			Drawable drawableIcon = Drawable.createFromPath(imgURL);
			
			// For lateApp items with a non-empty package name, the installed app's label and icon
			// take the place of the XML values.
			if (currentLocation.getChild(position).getItemType().equals(ContainerManager.LATEAPP)) {
				 String packageLateApp = currentLocation.getChild(position).getPackageName();

				 if (packageLateApp != null && !packageLateApp.equals("")) {					 
					 title = getTitleLateApp(packageLateApp,title);
	         		 drawableIcon = getImageLateApp(packageLateApp,drawableIcon);
				 }
			}			
			
			
			ViewGroup item;
			ContainerManager.ViewHolderList holderList=null;     
			ContainerManager.ViewHolderGrid holderGrid =null;
						
			
			
			// A new cell is inflated from grid_item or list_item and its holder stored as the tag;
			// a recycled cell gets its holder back from the tag. The cast relies on every cell
			// from this adapter using the same layout.
			if (convertView == null) {
				if (layout.equals(ContainerManager.GRID)) {
					convertView = View.inflate(ct,
							R.layout.grid_item, null);
					
					holderGrid=new ContainerManager.ViewHolderGrid();					
					holderGrid.imageView = (ImageView) convertView.findViewById(R.id.Image_item);				
					holderGrid.textView = (TextView) convertView.findViewById(R.id.Text_item);
					convertView.setTag(holderGrid);           

				} else {
					convertView = View.inflate(ct,
							R.layout.list_item, null);
					holderList= new ContainerManager.ViewHolderList();
					holderList.imageView = (ImageView) convertView.findViewById(R.id.Image_item_list);
					holderList.insideLinear = (LinearLayout) convertView.findViewById(R.id.Inside_linear_list_item);				
					holderList.textView = (TextView) convertView.findViewById(R.id.Title_item_list);
					holderList.description = (TextView) convertView.findViewById(R.id.Desc_item_list);
							
					convertView.setTag(holderList);           
				}
			}else{
				if (layout.equals(ContainerManager.GRID)) {
					holderGrid = (ContainerManager.ViewHolderGrid) convertView.getTag(); 
				}else{
					holderList = (ContainerManager.ViewHolderList) convertView.getTag();
				}				 
			}
			
			// Inicializar los elementos
			item = (ViewGroup) convertView;
			if (layout.equals(ContainerManager.GRID)) {
				holderGrid.imageView.setImageDrawable(drawableIcon);			
				holderGrid.textView.setText(title);
				
				// The cell's children are removed and the cached views added back, so each cell
				// holds exactly the image followed by the title.
				item.removeAllViews();
				item.addView(holderGrid.imageView);
				item.addView(holderGrid.textView);
				} else {
				holderList.imageView.setImageDrawable(drawableIcon);			
									
				holderList.textView.setText(title);
				holderList.description.setText(description);
				 				
				// In list cells, the image comes first and then the inner layout, which is also
				// rebuilt to hold the title above the description.
				item.removeAllViews();
				item.addView(holderList.imageView);
				item.addView(holderList.insideLinear);
				holderList.insideLinear.removeAllViews();
				holderList.insideLinear.addView(holderList.textView);
				holderList.insideLinear.addView(holderList.description);
				
			}
 
			return convertView;
		}
		
	}
	
}
