// Stand-in for the host's SCA provider SPI: what to search, update or delete (resource type, filters, paging).
package com.fendenor.event.provider;

import java.util.List;

public class SearchCriteria {

	private String resourceType;
	private List<Filter> filters;
	private int count;
	private int startIndex;

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	@Override
	public String toString() {
		return "SearchCriteria[resourceType=" + resourceType + ", filters=" + filters + ", count=" + count
				+ ", startIndex=" + startIndex + "]";
	}
}
