/*
 * Represents one message row in a mail list: it paints the row, toggles a checkbox or opens the
 * message when activated, and saves, loads or deletes the message's fields in a record store. The
 * store name is "M_" plus the last 20 characters of messageId, and each attachment part is saved
 * or loaded under that same suffix. Icons are static and loaded once, and are shared by every row.
 * selectionMode is also static, so switching it changes how every row paints and reacts, while
 * each row keeps its own checked state.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class MailListItem extends ListItem {
	public String messageId;
	public long timestamp;
	public String subject;
	/**
	 * In paint and in saveToStore, a MailCache's value is used when it is non-empty; otherwise its
	 * key is used.
	 */
	public MailCache sender;
	public MailCache[] replyTo;
	public MailCache[] to;
	public MailCache[] cc;
	public MailCache[] bcc;
	/**
	 * The two domain-key fields are never set in this class except by loadFromStore, and are only
	 * written back by saveToStore.
	 */
	private String domainKey;
	private String domainKeyName;
	public AttachmentItem[] parts;
	/**
	 * Saved and loaded with the record, but paint decides read or unread from flags.read instead.
	 */
	private boolean unread;
	public MailFlags flags;
	private String mimeType;
	public int priority;
	/**
	 * Static so the images are decoded once for all rows. A failed load leaves the field null, and
	 * the next constructor tries again.
	 */
	private static Image mailReadIcon;
	private static Image mailUnreadIcon;
	private static Image flagIcon;
	private static Image checkOffIcon;
	private static Image checkOnIcon;
	private static Image paperclipIcon;
	/**
	 * Shared by all rows: when true, paint draws a checkbox and activate toggles checked instead
	 * of opening the message.
	 */
	public static boolean selectionMode = false;
	private boolean checked;
	public FolderInfo owner;

	public MailListItem(String id, long timestamp, String subject) {
		this.messageId = id;
		this.timestamp = timestamp;
		this.subject = subject;
		this.sender = null;
		this.replyTo = null;
		this.to = null;
		this.cc = null;
		this.bcc = null;
		this.domainKey = null;
		this.domainKeyName = null;
		this.parts = null;
		this.unread = false;
		this.flags = null;
		this.mimeType = null;
		this.priority = 0;
		this.checked = false;

		// Each icon loads only while its field is still null, so later rows skip the image
		// decoding.
		if (mailReadIcon == null) {
			try {
				mailReadIcon = Image.createImage("/mailread.png");
			} catch (Exception ex) {
			}
		}

		if (mailUnreadIcon == null) {
			try {
				mailUnreadIcon = Image.createImage("/mailunread.png");
			} catch (Exception ex) {
			}
		}

		if (flagIcon == null) {
			try {
				flagIcon = Image.createImage("/flag.png");
			} catch (Exception ex) {
			}
		}

		if (checkOffIcon == null) {
			try {
				checkOffIcon = Image.createImage("/_chk0.png");
			} catch (Exception ex) {
			}
		}

		if (checkOnIcon == null) {
			try {
				checkOnIcon = Image.createImage("/_chk1.png");
			} catch (Exception ex) {
			}
		}

		if (paperclipIcon == null) {
			try {
				this.paperclipIcon = Image.createImage("/paperclip.png");
			} catch (Exception ex) {
			}
		}
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void uncheck() {
		checked = false;
	}

	public final void paint(Graphics g, int w, int h) {
		if (focused == true) {
			g.setColor(0xCCCCCC);
			g.fillRect(0, 0, w, h);
		}

		g.setColor(0xAFAFAF);
		g.drawLine(0, h - 1, w, h - 1);

		g.setColor(0x000000);
		// yToRead: y of the unread icon, yStart: y of the sender/date line
		int yToRead = 3;
		int yStart = 3;
		// Height of the first text row: the taller of the unread icon and the small font. For
		// example, icon 16 and font 12 give 16.
		int iconHeight = (mailUnreadIcon.getHeight() > TextFonts.fontSmallPlain.font.getHeight() ? mailUnreadIcon.getHeight() : TextFonts.fontSmallPlain.font.getHeight());

		// In selection mode the checkbox takes the first row, and the unread icon drops below it.
		// For example, checkbox 14 and small font 12 give iconFieldHeight 14, checkbox y 3+1+3=7,
		// yStart 3+1=4 and iconHeight 17. With a 16 px icon and a 14 px plain font, yToRead is
		// 17+0+1=18.
		if (selectionMode == true) {
			int iconFieldHeight = (checkOnIcon.getHeight() > TextFonts.fontSmallPlain.font.getHeight() ? checkOnIcon.getHeight() : TextFonts.fontSmallPlain.font.getHeight());
			if (checked == true) {
				g.drawImage(checkOnIcon, 3, 3 + (iconFieldHeight - TextFonts.fontSmallPlain.font.getHeight()) / 2 + 3, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(checkOffIcon, 3, 3 + (iconFieldHeight - TextFonts.fontSmallPlain.font.getHeight()) / 2 + 3, Graphics.LEFT | Graphics.TOP);
			}
			yStart = 3 + (iconFieldHeight - TextFonts.fontSmallPlain.font.getHeight()) / 2;
			iconHeight = iconFieldHeight + 3;
			yToRead = iconFieldHeight + 3 + ((mailUnreadIcon.getHeight() > TextFonts.fontPlain.font.getHeight() ? mailUnreadIcon.getHeight() : TextFonts.fontPlain.font.getHeight()) - mailUnreadIcon.getHeight()) / 2 + 1;
		}

		// Centres the sender line against the icon. With icon 16 and font 12, yStart becomes
		// 3+(16-12)/2=5.
		if (flags.read == false) {
			g.drawImage(mailUnreadIcon, 3, yToRead, Graphics.LEFT | Graphics.TOP);
			if (selectionMode == false) {
				yStart = 3 + (iconHeight - TextFonts.fontSmallPlain.font.getHeight()) / 2;
			}
		}

		int xToSender = 3 + mailUnreadIcon.getWidth() + 5;

		// The timestamp is multiplied by 1000 before formatting, so it is kept in seconds.
		String dateTime = CYahooMailClient.formatDate(timestamp * 1000, true, false);
		g.setColor(0x343CD0);
		// The date is right-aligned so that half the flag icon's width plus 4 px stays free at the
		// right edge, where the flag is drawn.
		TextFonts.fontSmallPlain.drawText(g, dateTime, w - flagIcon.getWidth() / 2 - 4, yStart, Graphics.RIGHT | Graphics.TOP);

		if (flags.hasAttachment == true) {
			g.drawImage(paperclipIcon, w - flagIcon.getWidth() / 2 - 4 - TextFonts.fontSmallPlain.stringWidth(dateTime) - 4, 4, Graphics.RIGHT | Graphics.TOP);
		}

		g.setColor(0x000000);

		String senderName = null;
		// The horizontal space taken by the date, and by the paperclip and its gap when there is
		// one, is reserved so the sender text can be cut to fit the rest.
		int dateWidth = flagIcon.getWidth() / 2 + 4 + TextFonts.fontSmallPlain.stringWidth(dateTime);

		if (flags.hasAttachment == true) {
			dateWidth = dateWidth + paperclipIcon.getWidth() + 4;
		}

		// A folderIndex of -1 always shows the sender. In the sent and both draft folders, the
		// first To recipient is shown when one exists; otherwise the sender is shown.
		if (CYahooMailClient.instance.folderIndex == -1) {
			if (sender.value == null || sender.value.length() == 0) {
				senderName = this.sender.key;
			} else {
				senderName = this.sender.value;
			}
		} else {
			if ((CYahooMailClient.instance.folderIndex == CYahooMailClient.sentIndex || CYahooMailClient.instance.folderIndex == CYahooMailClient.draftIndex || CYahooMailClient.instance.folderIndex == CYahooMailClient.mobileDraftIndex) && (this.to != null) && (this.to.length > 0)) {
				if (this.to[0].value == null || this.to[0].value.length() == 0) {
					senderName = this.to[0].key;
				} else {
					senderName = this.to[0].value;
				}
			} else {
				if (sender.value == null || sender.value.length() == 0) {
					senderName = this.sender.key;
				} else {
					senderName = this.sender.value;
				}
			}
		}

		// The text is ellipsized only when its plain-font width exceeds the width left between the
		// icon column and the date area.
		if (TextFonts.fontPlain.stringWidth(senderName) > w - xToSender - dateWidth) {
			senderName = TextFonts.ellipsize(senderName, w - xToSender - dateWidth, TextFonts.fontPlain);
		}

		TextFonts.fontPlain.drawText(g, senderName, xToSender, yStart, Graphics.LEFT | Graphics.TOP);

		if (flags.flagged == true) {
			g.drawImage(flagIcon, w, 0, Graphics.RIGHT | Graphics.TOP);
		}

		int yToSubject = 0;

		// Without selection mode the subject sits one pixel under the first row; for example
		// 5+16+1=22.
		if (selectionMode == true) {
			yToSubject = yStart + iconHeight + (((mailUnreadIcon.getHeight() > TextFonts.fontPlain.font.getHeight() ? mailUnreadIcon.getHeight() + 1 : TextFonts.fontPlain.font.getHeight() + 1)) - TextFonts.fontPlain.font.getHeight()) / 2;
		} else {
			yToSubject = yStart + iconHeight + 1;
		}
		String subjectFormatted = this.subject;
		if (TextFonts.fontSmallPlain.stringWidth(subjectFormatted) > w - xToSender - 3) {
			subjectFormatted = TextFonts.ellipsize(subjectFormatted, w - xToSender - 3, TextFonts.fontSmallPlain);
		}

		if (focused == true) {
			g.setColor(0x64316C);
		} else {
			g.setColor(0x555555);
		}

		TextFonts.fontSmallPlain.drawText(g, subjectFormatted, xToSender, yToSubject, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * In selection mode a press toggles checked and repaints. Otherwise it sends the open command
	 * to the current MessageListForm, or, when that is not shown, to the mail list screen with a
	 * null displayable.
	 */
	public final void activate() {
		if (selectionMode == true) {
			if (this.checked == true) {
				this.checked = false;
			} else {
				this.checked = true;
			}
			refresh();
		} else {
			Displayable current = CYahooMailClient.display.getCurrent();

			if (current instanceof MessageListForm) {
				MessageListForm listForm = (MessageListForm) current;
				listForm.commandAction(listForm.openCommand, current);
			} else {
				CYahooMailClient.instance.mailListScreen.commandAction(CYahooMailClient.instance.mailListScreen.openCommand, null);
			}
		}
	}

	/**
	 * Rows always ask for the full width of their canvas, or of the current displayable before
	 * they are attached to one.
	 */
	protected final int getMinContentWidth() {
		int width = 0;
		if (canvas != null) {
			width = canvas.getWidth();
		} else {
			width = CYahooMailClient.display.getCurrent().getWidth();
		}
		return width;
	}

	protected final int getMinContentHeight() {
		// Two text lines plus 7 px padding, but never less than the icon height plus 6. For
		// example, 14+12+7=33 beats 16+6=22.
		int height = TextFonts.fontPlain.font.getHeight() + TextFonts.fontSmallPlain.font.getHeight() + 7;
		if (height < (mailUnreadIcon.getHeight() + 6)) {
			height = mailUnreadIcon.getHeight() + 6;
		}
		return height;
	}

	public final int getPrefContentWidth(int w) {
		int width = 0;
		if (canvas != null) {
			width = canvas.getWidth();
		} else {
			width = CYahooMailClient.display.getCurrent().getWidth();
		}
		return width;
	}

	public final int getPrefContentHeight(int w) {
		int height = TextFonts.fontPlain.font.getHeight() + TextFonts.fontSmallPlain.font.getHeight() + 7;
		if (height < (mailUnreadIcon.getHeight() + 6)) {
			height = mailUnreadIcon.getHeight() + 6;
		}
		return height;
	}

	/**
	 * Saves the mail into a record store
	 */
	public final void saveToStore() {
		// Nothing is saved unless the "mail_login" store exists. messageId must have at least 20
		// characters, or the substring call throws before the try block.
		if (!RecordStoreQueue.storeExists("mail_login")) {
			return;
		}
		// Any earlier record is deleted first, so the store holds only this write.
		if (RecordStoreQueue.storeExists("M_" + messageId.substring(messageId.length() - 20))) {
			RecordStoreQueue.deleteStores("M_" + messageId.substring(messageId.length() - 20));
		}
		RecordStoreQueue rs = null;
		RecordOutputStream ros = null;
		try {
			rs = RecordStoreQueue.open("M_" + messageId.substring(messageId.length() - 20), true);
			ros = rs.openWriter();
			ros.writeUTF(messageId);
			// Numbers are written as strings and read back with parseLong and parseInt, and the
			// first five fields must keep this fixed order.
			ros.writeUTF("" + timestamp);
			ros.writeUTF(subject);
			ros.writeBoolean(unread);
			ros.writeUTF("" + priority);

			// Each optional entry is a tagged string "tag|key|value". An empty value is written as
			// "tag|key|" so loading still finds the separator.
			if (sender != null) {
				if (sender.value == null || sender.value.length() == 0) {
					ros.writeUTF("from|" + sender.key + "|");
				} else {
					ros.writeUTF("from|" + sender.key + "|" + sender.value);
				}
			}

			if (replyTo != null) {
				for (int i = 0; i < replyTo.length; i++) {
					if (replyTo[i].value == null || replyTo[i].value.length() == 0) {
						ros.writeUTF("replyto|" + replyTo[i].key + "|");
					} else {
						ros.writeUTF("replyto|" + replyTo[i].key + "|" + replyTo[i].value);
					}
				}
			}

			if (to != null) {
				for (int i = 0; i < to.length; i++) {
					if (to[i].value == null || to[i].value.length() == 0) {
						ros.writeUTF("to|" + to[i].key + "|");
					} else {
						ros.writeUTF("to|" + to[i].key + "|" + to[i].value);
					}
				}
			}

			if (cc != null) {
				for (int i = 0; i < cc.length; i++) {
					if (cc[i].value == null || cc[i].value.length() == 0) {
						ros.writeUTF("cc|" + cc[i].key + "|");
					} else {
						ros.writeUTF("cc|" + cc[i].key + "|" + cc[i].value);
					}
				}
			}

			if (bcc != null) {
				for (int i = 0; i < bcc.length; i++) {
					if (bcc[i].value == null || bcc[i].value.length() == 0) {
						ros.writeUTF("bcc|" + bcc[i].key + "|");
					} else {
						ros.writeUTF("bcc|" + bcc[i].key + "|" + bcc[i].value);
					}
				}
			}

			if (domainKey != null) {
				ros.writeUTF("domainkey|" + domainKey);
			}

			if (domainKeyName != null) {
				ros.writeUTF("domainkeyname|" + domainKeyName);
			}

			// Each part is recorded by its recordKey and then saves its own data under this
			// message's 20-character suffix.
			if (parts != null) {
				for (int i = 0; i < parts.length; i++) {
					ros.writeUTF("partid|" + parts[i].recordKey);
					parts[i].savePart(messageId.substring(messageId.length() - 20));
				}
			}

			if (flags != null) {
				// The nine flag booleans go in a fixed order that loadFromStore reads back by
				// position.
				ros.writeUTF("flag|" + flags.replied + "|" + flags.flagged + "|" + flags.read + "|" + flags.forwarded + "|" + flags.draft + "|" + flags.ham + "|" + flags.spam + "|" + flags.hasAttachment + "|" + flags.inAddressBook);
			}

			if (mimeType != null) {
				ros.writeUTF("mimetype|" + mimeType);
			}

			ros.flush();
		} catch (Exception e) {
		} finally {
			// Exceptions from writing are swallowed, so a failure part-way leaves a partial
			// record. Each close has its own try so that one failure does not skip the other.
			try {
				ros.close();
			} catch (Exception ex) {
			}
			try {
				rs.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Deletes the stored mail and its stored parts
	 */
	public final void deleteParts() {
		if (!RecordStoreQueue.storeExists("mail_login")) {
			return;
		}
		// The message record is removed first, then each part deletes its own record under the
		// same suffix.
		if (RecordStoreQueue.storeExists("M_" + messageId.substring(messageId.length() - 20))) {
			RecordStoreQueue.deleteStores("M_" + messageId.substring(messageId.length() - 20));
		}

		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				parts[i].deleteRecord(messageId.substring(messageId.length() - 20));
			}
		}
	}

	/**
	 * Loads the mail fields from the store; reading stops when the record data runs out
	 */
	public final void loadFromStore() {
		if (!RecordStoreQueue.storeExists("mail_login")) {
			return;
		}
		// When no record exists for this id, the fields stay as they are.
		if (RecordStoreQueue.storeExists("M_" + messageId.substring(messageId.length() - 20))) {
			RecordStoreQueue rs = null;
			RecordInputStream ris = null;
			try {
				MailCache[] arr = null;

				rs = RecordStoreQueue.open("M_" + messageId.substring(messageId.length() - 20), false);
				ris = rs.readInput();
				// messageId is replaced by the stored copy, while the store name above was
				// computed from the id held before the read.
				messageId = ris.readUTF();
				timestamp = Long.parseLong(ris.readUTF());
				subject = ris.readUTF();
				unread = ris.readBoolean();
				priority = Integer.parseInt(ris.readUTF());

				// Exits only through the exception caught below. Fields read before that point
				// keep their loaded values.
				while (true) {
					String line = ris.readUTF();

					// Tags include their pipe and must match at index 0, so "bcc|" does not match
					// "cc|", and "replyto|" does not match "to|".
					if (line.indexOf("from|") == 0) {
						line = line.substring(5);
						// Splits at the first pipe, so the key cannot contain one, but the value
						// may.
						sender = new MailCache(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1));
					} else if (line.indexOf("replyto|") == 0) {
						line = line.substring(8);
						// Entries are appended to any array already present, growing it by one
						// each time, so they keep the order in which they were saved.
						if (replyTo == null) {
							replyTo = new MailCache[1];
						} else {
							arr = new MailCache[replyTo.length + 1];
							System.arraycopy(replyTo, 0, arr, 0, replyTo.length);
							replyTo = arr;
						}
						replyTo[replyTo.length - 1] = new MailCache(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1));
					} else if (line.indexOf("to|") == 0) {
						line = line.substring(3);
						if (to == null) {
							to = new MailCache[1];
						} else {
							arr = new MailCache[to.length + 1];
							System.arraycopy(to, 0, arr, 0, to.length);
							to = arr;
						}
						to[to.length - 1] = new MailCache(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1));
					} else if (line.indexOf("cc|") == 0) {
						line = line.substring(3);
						if (cc == null) {
							cc = new MailCache[1];
						} else {
							arr = new MailCache[cc.length + 1];
							System.arraycopy(cc, 0, arr, 0, cc.length);
							cc = arr;
						}
						cc[cc.length - 1] = new MailCache(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1));
					} else if (line.indexOf("bcc|") == 0) {
						line = line.substring(4);
						if (bcc == null) {
							bcc = new MailCache[1];
						} else {
							arr = new MailCache[bcc.length + 1];
							System.arraycopy(bcc, 0, arr, 0, bcc.length);
							bcc = arr;
						}
						bcc[bcc.length - 1] = new MailCache(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1));
					} else if (line.indexOf("domainkey|") == 0) {
						domainKey = line.substring(10);
					} else if (line.indexOf("domainkeyname|") == 0) {
						domainKeyName = line.substring(14);
					} else if (line.indexOf("partid|") == 0) {
						line = line.substring(7);
						if (parts == null) {
							parts = new AttachmentItem[1];
						} else {
							AttachmentItem[] ai = new AttachmentItem[parts.length + 1];
							System.arraycopy(parts, 0, ai, 0, parts.length);
							parts = ai;
						}
						// A fresh AttachmentItem gets the stored recordKey before loadPart,
						// because loadPart is called after the key is set.
						parts[parts.length - 1] = new AttachmentItem();
						parts[parts.length - 1].recordKey = line;
						parts[parts.length - 1].loadPart(messageId.substring(messageId.length() - 20));
					} else if (line.indexOf("flag|") == 0) {
						line = line.substring(5);
						if (flags == null) {
							flags = new MailFlags();
						}
						// Each flag is consumed only while a pipe remains, and a value counts as
						// true only when it equals "true". For example, "false|true|..." sets
						// replied false and flagged true.
						int index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.replied = true;
							} else {
								flags.replied = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.flagged = true;
							} else {
								flags.flagged = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.read = true;
							} else {
								flags.read = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.forwarded = true;
							} else {
								flags.forwarded = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.draft = true;
							} else {
								flags.draft = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.ham = true;
							} else {
								flags.ham = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.spam = true;
							} else {
								flags.spam = false;
							}
							line = line.substring(index + 1);
						}
						index = line.indexOf("|");
						if (index >= 0) {
							if (line.substring(0, index).compareTo("true") == 0) {
								flags.hasAttachment = true;
							} else {
								flags.hasAttachment = false;
							}
							line = line.substring(index + 1);
						}
						// The ninth flag has no trailing pipe, so it is whatever remains after the
						// eighth.
						if (line.length() > 0) {
							if (line.compareTo("true") == 0) {
								flags.inAddressBook = true;
							} else {
								flags.inAddressBook = false;
							}
						}
					} else if (line.indexOf("mimetype|") == 0) {
						line = line.substring(9);
						mimeType = line;
					}
				}
			} catch (Exception e) {
			} finally {
				// ris and rs are null if open failed; the NullPointerException from close is
				// swallowed by these catches.
				try {
					ris.close();
				} catch (Exception ex) {
				}
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
		}
	}

}
