/*
 * Declares the calls that set dialogs, text pairs, labelled values, item visibility, state, count
 * and text, options and a title, each by numeric id; GameCanvas2 declares that it implements it.
 */
package unnamed;

public interface GameListener {
	void showDialog(int dialogId, RecordTable screen, String label, int value);

	void setTextPair(int pairId, String key, String value);

	void setLabelValue(int labelId, String label, int value);

	void setNamedValue(int labelId, int value, String name);

	void selectItem2(int groupId);

	void hideItem(int id);

	void showItem(int id);

	void setItemState(int groupId, int state);

	void setItemCount(int groupId, int count);

	void setItemText(int groupId, int value, String text);

	void setOption(int optionId, String code);

	void setOptions(int optionId, String[] codes);

	void setTitle(String title);

	void resetItem(int groupId);
}
