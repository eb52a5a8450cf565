package renlario.client;

// receives the colour chosen in a ColorPickerDialog
public interface ColorListener {
	public abstract void colorChanged(int color);
}
