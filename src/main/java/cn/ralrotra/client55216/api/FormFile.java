package cn.ralrotra.client55216.api;

/**
 * One file of a multipart upload: its name, its bytes, the form field it is sent as, and its
 * content type.
 */
public class FormFile {
	/**
	 * The constructor keeps the array it is given, and getData returns that same array.
	 */
	private String filname;
	private byte[] data;
	private String formname;
	private String contentType;

	public FormFile(String filname, byte[] data, String formname, String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}

	public String getContentType() {
		return contentType;
	}
}
