/*
 * Shows a browsable list of files and folders and returns the file the user confirms as the
 * activity result. fill() rebuilds the shared items list for one directory, with the directory
 * path at index 0 and each child path after it, then sets a new ItemAdapter over it. The adapter
 * draws row 0 as an up entry, folders with a folder icon, and files with their modified time and
 * size. Tapping row 0 moves to the parent and tapping a folder opens it. Tapping a file asks for
 * confirmation, then finishes with RESULT_OK and the path as the Intent action.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FileListActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView listView;
	TextView titleText, commentText;
	ImgTxtButton backButton;
	/**
	 * Index 0 holds the current directory path and later indexes hold child paths; it is replaced
	 * on every fill() and read directly by the adapter's bindView.
	 */
	private ArrayList<String> items = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);
		listView = (ListView) findViewById(R.id.catalist);
		titleText = (TextView) findViewById(R.id.catatitle);
		commentText = (TextView) findViewById(R.id.catacomment);
		commentText.setVisibility(View.VISIBLE);

		backButton = (ImgTxtButton) findViewById(R.id.backcata);
		backButton.setText("显示SD卡内容");
		backButton.setVisibility(View.VISIBLE);
		titleText.setText("当前目录：");
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				try {
					// Jumps straight to the SD card directory, replacing whatever directory was
					// shown.
					fill("/sdcard", new File("/sdcard").listFiles());
				} catch (Exception e) {

				}
			}
		});

		// Browsing starts at the filesystem root.
		fill("/", new File("/").listFiles());
	}

	/**
	 * Index 0 is the path text itself, not a child. When files is null, the list holds only that
	 * up row.
	 */
	private void fill(String path, File[] files) {
		commentText.setText(path);
		items = new ArrayList<String>();
		items.add(path);
		// listFiles() returns null for unreadable directories
		if (files != null)
			for (File f : files)
				items.add(f.getPath());

		// A new adapter is built for each directory, so the adapter's mData and the activity's
		// items field are the same list until the next fill().
		listView.setAdapter(new ItemAdapter(this, items));

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	class ItemAdapter extends BaseAdapter {
		private ArrayList<String> mData;
		private int mResource;
		int zid;
		private LayoutInflater mInflater;
		private Context context;

		ItemAdapter(Context context, ArrayList<String> data) {
			mData = data;
			mResource = R.layout.listitem;
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent,
					mResource);
		}

		private View createViewFromResource(final int position,
				View convertView, ViewGroup parent, int resource) {
			View view;

			// Rows are recycled, so bindView must set the icon, background, and summary visibility
			// again on every call rather than rely on defaults.
			if (convertView == null) {
				view = mInflater.inflate(resource, parent, false);
			} else {
				view = convertView;
			}

			bindView(position, view);

			return view;
		}

		private void bindView(final int position, View view) {
			final String item;
			item = mData.get(position);
			if (item == null)
				return;

			// Rows alternate colours by position: odd rows use listcolor1 and even rows, including
			// the up row, use listcolor2.
			if (position % 2 == 1)
				view.setBackgroundColor(view.getResources().getColor(
						R.color.listcolor1));
			else
				view.setBackgroundColor(view.getResources().getColor(
						R.color.listcolor2));

			// ACTION_DOWN shows the pressed colour, and other non-move actions restore the row's
			// alternating colour. Returning false lets the click listener below still fire.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(v.getResources().getColor(
								R.color.listcolor_press));
					} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
						// 恢复原有颜色，ACTION_MOVE时不做处理
						if (position % 2 == 1)
							v.setBackgroundColor(v.getResources().getColor(
									R.color.listcolor1));
						else
							v.setBackgroundColor(v.getResources().getColor(
									R.color.listcolor2));
					}
					return false;
				}
			});

			TextView temp = (TextView) view.findViewById(R.id.title);
			temp.setVisibility(View.VISIBLE);

			if (position > 0) {// 第0个为当前路径
				File f = new File(items.get(position));
				if (f.isDirectory()) {
					((ImageView) view.findViewById(R.id.listicon))
							.setImageDrawable(view.getResources().getDrawable(
									R.drawable.icon_dir));
					view.findViewById(R.id.summary).setVisibility(View.GONE);
				} else {
					((ImageView) view.findViewById(R.id.listicon))
							.setImageDrawable(view.getResources().getDrawable(
									R.drawable.icon_file));
					TextView tt = (TextView) view.findViewById(R.id.summary);

					java.util.Date d = new Date(f.lastModified());
					java.util.Calendar cal = java.util.Calendar.getInstance();
					cal.setTime(d);
					// Formats the local last-modified time as year-month-day hour:minute. Month is
					// incremented because Calendar.MONTH starts at 0.
					String s = String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d",
							cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH) + 1,
							cal.get(Calendar.DATE),

							cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE));
					long size = f.length();
					String ss = "";
					// Integer division truncates. For example, 500 bytes shows as "500字节", 2048 as
					// "2KB", and 5,500,000 as 5,500,000/1024 = 5371, then 5371/1024 = 5, giving
					// "5MB".
					if (size < 1024)
						ss = String.format("%d字节", size);
					else if (size >= 1024 && size < 1024 * 1024)
						ss = String.format("%dKB", size / 1024);
					else if (size >= 1024 * 1024)
						ss = String.format("%dMB", size / 1024 / 1024);

					tt.setText(s + "    " + ss);
					tt.setVisibility(View.VISIBLE);

				}
				temp.setText(f.getName());
			} else {
				((ImageView) view.findViewById(R.id.listicon))
						.setImageDrawable(view.getResources().getDrawable(
								R.drawable.icon_dirback));
				temp.setText("返回上级");
				view.findViewById(R.id.summary).setVisibility(View.GONE);
			}
			temp.setMinLines(2);
			view.findViewById(R.id.actionitems).setVisibility(View.GONE);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// For "/" getParent() is null, so tapping the up row at the root does nothing.
					if (position == 0) {// 返回上级
						File f = new File(items.get(position));
						if (f.getParent() != null)
							fill(f.getParent(), f.getParentFile().listFiles());
					} else {
						File f = new File(items.get(position));
						if (f.isDirectory())
							fill(f.getAbsolutePath(), f.listFiles());
						else {// 选择
							final String filepath = items.get(position);
							new AlertDialog.Builder(v.getContext())
									.setIcon(R.drawable.icon32x32)
									.setTitle("提示")
									.setMessage("您确认要选择这个文件？")
									.setPositiveButton("确认",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													// The caller receives the chosen path in the result
													// Intent's action string, not in an extra.
													setResult(RESULT_OK,
															new Intent()
																	.setAction(filepath));
													finish();

												}
											}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
						}
					}
				}
			});

		}
	}
}
