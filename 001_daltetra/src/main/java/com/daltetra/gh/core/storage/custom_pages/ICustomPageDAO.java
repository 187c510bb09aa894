/*
 * Storage contract for CustomPage items keyed by string id, with the same type both ways.
 */
package com.daltetra.gh.core.storage.custom_pages;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface ICustomPageDAO extends IItemBasedDAO<String, CustomPage, CustomPage> {
}
