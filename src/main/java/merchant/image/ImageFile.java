package merchant.image;

public class ImageFile {

	private String path;
	private String name;
	private String fileName;
	private	int position;
	private boolean checked = false;

	public String getPath() {
		return path;
	}
	public void setPath(String newPath) {
		path = newPath;
		// fileName is the part after the last "/", so "a/b.png" gives "b.png". A path with no "/"
		// gives the whole path.
		int lastIndexOf = path.lastIndexOf("/");
		fileName=path.substring( lastIndexOf + 1);

	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
