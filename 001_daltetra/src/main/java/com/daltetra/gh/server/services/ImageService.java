/*
 * Stores, resizes and serves images through the images DAO, keyed by project key, type and id.
 * Uploads are decoded, re-encoded as PNG and saved as the original once that image's cached
 * pictures are cleared. A request for a WxH size is served from the DAO when cached; otherwise it
 * is built from the original, or from a generated initial-letter tile for USER images, then stored
 * and returned. getImage is synchronized, so lookups and thumbnail generation run one at a time.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.dao.ImagesDAO;
import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageService {

	@Autowired
	ImagesDAO dao;
	
	@Autowired
	PubSubService pubSub;
	
	public List<Color> defaultProjectColors = new ArrayList<Color>();
	
	private static final int PATTERN_COUNT = 8;
	
	/**
	 * The bytes must be in a format ImageIO can decode; otherwise an error is logged and nothing
	 * is cleared or stored.
	 */
	public void setImage(String projectKey, String type, String id, byte[] imgBytes) throws IOException {
	    InputStream imgStream = new ByteArrayInputStream(imgBytes);
		BufferedImage img = ImageIO.read(imgStream);
		if(img == null) {
			logger.error("Unable to set image as no decoder have been found for the supplied image data");
			return;
		}
		
	    // Re-encode the decoded input as PNG
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", baos);
		
		// Cached pictures are cleared before the new original is stored, so resized versions of
		// the previous image are not served afterwards.
		dao.clearCachedPictures(projectKey, type, id);
		dao.setOriginalImage(projectKey, type, id, new ByteArrayInputStream(baos.toByteArray()));
	}	
	public void clearCache(String projectKey) {
	    logger.info("Clearing cached pictures for project "+projectKey);
		try {
			dao.clearProjectCachedPictures(projectKey);
		} catch (IOException e) {
			logger.warn("Failed to clear cached pictures for project", e);
		}
	}
	
	@PostConstruct
	public void registerHandlers() {
		logger.debug("Init images service");
		
		defaultProjectColors.add(new Color(249, 189, 56));
        defaultProjectColors.add(new Color(160, 160, 160));
        defaultProjectColors.add(new Color(40, 170, 221));
        defaultProjectColors.add(new Color(41, 175, 93));
        defaultProjectColors.add(new Color(242, 140, 56));
        defaultProjectColors.add(new Color(244, 67, 54));
	    
		logger.debug("Done init images settings service");
	}

	public void removeImage(String projectKey, String type, String id) throws IOException {
		dao.removeOriginalImage(projectKey, type, id);
	}
	
	/**
	 * Accepts a width and height of one to three digits each, such as 64x64 or 999x999; the
	 * anchors reject extra text, so generateThumbnail always gets two numeric parts.
	 */
	private final Pattern sizePattern = Pattern.compile("^[0-9]{1,3}x[0-9]{1,3}$");	
	
	private Color darker(Color in) {
		final double FACTOR = 0.92;
		return new Color(
				Math.max((int)(in.getRed() * FACTOR), 0),
				Math.max((int)(in.getGreen() * FACTOR), 0),
				Math.max((int)(in.getBlue() * FACTOR), 0));
	}
	
	/**
	 * Draws the upper-cased first character of id in white on a square coloured tile and returns
	 * it as PNG; id must be non-empty.
	 */
	private InputStream makeDefaultUserPic(String id) throws IOException {
		int margin=300; 
		Font font = new Font("Arial", Font.PLAIN, 418);
		FontRenderContext frc = new FontRenderContext(null, true, true);
		 
		TextLayout layout = new TextLayout(id.substring(0, 1).toUpperCase(), font, frc);

		Rectangle r = layout.getPixelBounds(null, 0, 0);
		// The side is the larger dimension of the glyph's pixel bounds plus a 300 pixel margin.
		int imageSize = Math.max(r.width, r.height)+margin;		
	    BufferedImage bi = new BufferedImage (imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = (Graphics2D) bi.getGraphics();
	    
	    
	    int hashcode = id.hashCode();
	    // Math.abs(Integer.MIN_VALUE) stays negative, so that hash maps to 0; otherwise the index
	    // is |hash| mod 12, e.g. id "a" hashes to 97, 97 % 12 = 1, giving (233,30,99). The same id
	    // always gets the same colour.
	    int rnd = hashcode == Integer.MIN_VALUE ? 0 : Math.abs(hashcode)%12;
	    switch(rnd)
	    {
        	case 0	: g2d.setColor(new Color(244,67,54));break;
        	case 1	: g2d.setColor(new Color(	233,30,99));break;
        	case 2	: g2d.setColor(new Color(	156,39,176));break;
        	case 3	: g2d.setColor(new Color(	103,58,183));break;
        	case 4	: g2d.setColor(new Color(	33,150,243));break;
        	case 5	: g2d.setColor(new Color(	0,188,212));break;
        	case 6	: g2d.setColor(new Color(	0,150,136));break;
        	case 7	: g2d.setColor(new Color(	76,175,80));break;
        	case 8	: g2d.setColor(new Color(139,195,74));break;
        	case 9	: g2d.setColor(new Color(205,220,57));break;
        	case 10	: g2d.setColor(new Color(249,189,56));break;
        	case 11	: g2d.setColor(new Color(242,140,56));break;
	    }
	    
	    g2d.fillRect(0,0,imageSize, imageSize);
	    g2d.setColor(Color.white);
	    
	    // Subtracting the bounds' origin puts the glyph's top-left pixel at 0,0, then half the
	    // spare space centres it, e.g. a 200x300 glyph in a 600 tile shifts by 200 and 150.
	    int offsetX = -r.x+(imageSize-r.width)/2;
	    int offsetY = -r.y+(imageSize-r.height)/2;
	    layout.draw(g2d, offsetX, offsetY);        
	    g2d.dispose();
            
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", baos);
					
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	
	/**
	 * Only USER images have a fallback; any other type without a stored original fails with
	 * IllegalArgumentException.
	 */
	private InputStream getDefaultPicture(String projectKey, String type, String id, String color, Integer pattern, String initials) throws IOException {
		if(type.equals("USER"))
			return makeDefaultUserPic(id);
		else throw new IllegalArgumentException("Wrong image type");
	}
	/**
	 * A blank size or "original" returns the stored original or the fallback; a WxH size returns
	 * the cached or freshly built thumbnail; anything else raises an illegal-argument error.
	 */
	public synchronized InputStream getImage(String projectKey, String type, String id, String size, MutableLong lastModified, String color, Integer pattern, String initials) throws IOException {
		
		if (StringUtils.isBlank(size) || StringUtils.equals(size, "original")) {
			// Return original
			InputStream pic = dao.getOriginalImage(projectKey, type, id, lastModified);
			if(pic == null)
			    pic = getDefaultPicture(projectKey, type, id, color, pattern, initials);
			return pic;
		} else if (sizePattern.matcher(size).find()) {
			InputStream pic = dao.getResizedImage(projectKey, type, id, size, lastModified);
			if(pic != null)
				return pic;
			
			// Check if we have an original
			InputStream originalPic = dao.getOriginalImage(projectKey, type, id, lastModified);
			BufferedImage originalImg = null;
			if (originalPic != null) {
				originalImg = ImageIO.read(originalPic);
			} else {
				originalImg = ImageIO.read(getDefaultPicture(projectKey, type, id, color, pattern, initials));
			}
			
			// Save resized thumbnail
			BufferedImage resizedThumbnail = generateThumbnail(originalImg, size);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(resizedThumbnail, "png", baos);
			byte[] bytes = baos.toByteArray();
			
			dao.setResizedImage(projectKey, type, id, new ByteArrayInputStream(bytes), size);
			return new ByteArrayInputStream(bytes);
		} else {
			throw ErrorContext.iaef("Invalid size argument : %s", size);
		}
	}

	private BufferedImage generateThumbnail(BufferedImage image, String size) {
		// Width precedes the x, e.g. "120x80" gives 120 wide by 80 high; the image is stretched to
		// exactly that size, without keeping aspect ratio or sharpening.
		String[] splits = size.split("x");
		int requiredWidth = Integer.parseInt(splits[0]);
		int requiredHeight = Integer.parseInt(splits[1]);
		ResampleOp resampler = new ResampleOp(requiredWidth, requiredHeight);
		resampler.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.None);
		BufferedImage rescaledImage = resampler.filter(image, null);
		
		// Copying onto a fresh ARGB canvas means every thumbnail is written as PNG with an alpha
		// channel.
		BufferedImage output = new BufferedImage(requiredWidth, requiredHeight,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = output.createGraphics();
		g2d.setBackground(new Color(0, 0, 0, 0));
		AffineTransform at = new AffineTransform();
		g2d.drawRenderedImage(rescaledImage, at);
		
		return output;
	}
	
	private static Logger logger = Logger.getLogger("image.service");
	
}
