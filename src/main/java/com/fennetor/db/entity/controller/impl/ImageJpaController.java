/*
 * Stores Image entities identified by url. merge builds a new list in which each image has been
 * merged with its stored copy found by url, and create saves images one by one through the
 * JpaController base. getImagesByEbayId loads all images for an item id with a named query.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ImageJpaController extends JpaController<Image> {

	private static final Logger LOG = LoggerFactory.getLogger(ImageJpaController.class);

	public ImageJpaController() {
		super(Image.class);
	}

	public Image get(Image entity) {
		if (JpaEntity.isValid(entity)) {
			Query q = this.getEntityManager().createNamedQuery("Image.findByUrl");
			q.setParameter("url", entity.getUrl());
			// Capping at one row means duplicate urls do not make getSingleResult fail.
			q.setMaxResults(1);	
			try {
				return (Image) q.getSingleResult();
			} catch (final  NoResultException ex) {
				// On a miss the image itself is returned, so merge in that case receives the same
				// image.
				LOG.info(String.format("%s not found", entity.toString()));
				return entity;
			}
		}
		return entity;
	}

	
	public void create(List<Image> objs) throws NonexistentEntityException, EntityException {
		for (Image image : objs) {
			create(image);
		}
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Image create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		Image image = (Image)obj;
		LOG.info("###" + ((image.hasId()) ? "updating: " : "creating: ") + image.toString());
		super.create(image);
		return image;
	}

	
	@Transactional(propagation=Propagation.REQUIRED)
	public ListJpaEntity<Image> merge(ListJpaEntity<Image> images) {
		ListJpaEntity<Image> _images = new ListJpaEntity<>();
		// A null list yields an empty list rather than null, and results always go into a fresh
		// list.
		if (images != null) {
			Image _image;
			for (Image image: images) {
				_image = image.merge(get(image));
				_images.add(_image);
			}
		}
		return _images;
	}
	
	public List<Image> getImagesByEbayId(Long id) {
		LOG.info("###Looking item by ebayid : " + id);
		Query q = this.getEntityManager().createNamedQuery("Image.findByItemId");
		List<Image> images = null;
		try {
			// getResultList returns an empty list rather than throwing NoResultException when no
			// rows match, so in that case images is empty, not null, and the log reports zero
			// images.
			images = (List<Image>) q.setParameter("id", id).getResultList();
		} catch (NoResultException ex) { }
		LOG.info((images == null) ? String.format("###No images loaded for ebay id: %s", id)  : String.format("###Found %s images for ebayid id: %s", images.size(), id));
		return images;
	}

	
}
