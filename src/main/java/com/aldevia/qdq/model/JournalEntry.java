/*
 * Plain serializable journal entry holding a date and its text, with no behaviour.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class JournalEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public Date date;
	public String text;
}
