// Stand-in for the host's SCA provider SPI: the status of a user, authenticator or device.
package com.fendenor.event.provider;

import java.util.Date;

public class Status {

	private String status;
	private boolean active;
	private Date startDate;
	private Date endDate;

	public Status() {
	}

	public Status(String status, boolean active, Date startDate) {
		this(status, active, startDate, null);
	}

	public Status(String status, boolean active, Date startDate, Date endDate) {
		this.status = status;
		this.active = active;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public String getStatus() {
		return status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	@Override
	public String toString() {
		return "Status[status=" + status + ", active=" + active + ", startDate=" + startDate + ", endDate=" + endDate
				+ "]";
	}
}
