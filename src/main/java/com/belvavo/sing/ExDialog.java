/*
 * Lets the user browse folders from a starting directory, pick a file, and rename or delete
 * entries. onCreate reads a title, an optional comma-separated extension filter and the start
 * folder from the launching intent, then fills mData through getData; MyAdapter reads mData
 * directly for every row. A tap on a folder reloads mData for that folder, while a tap on a file
 * returns its URI as the result and closes. A long press records the row in mEditPos and opens a
 * details dialog, whose rename and delete buttons go through mHandler to their own dialogs, which
 * reread that row from mData.
 */
package com.belvavo.sing;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExDialog extends ListActivity {

	/**
	 * One map per row, with keys "name" and "path" (String) and "type" (Integer, FILETYPE_DIR or
	 * FILETYPE_OTHER). The whole list is replaced whenever the folder changes or an entry is
	 * edited.
	 */
	private List<Map<String, Object>> mData;
	private static final String TAG = "MyExplorerDemo";
	private static final String TOP_DIR = "/sdcard";
	private static final String BACK_NAME = "Back to ../";
	/**
	 * Overwritten by the intent's data path in onCreate, so TOP_DIR here only serves as the
	 * initial value.
	 */
	private String mDir = TOP_DIR;
	/**
	 * Extensions to show, or null to show every file.
	 */
	private String[] mExt;
	
	private static final int FILETYPE_DIR = 0;
	private static final int FILETYPE_OTHER = 1;

	/**
	 * Row chosen by the last long press; the rename and delete dialogs read it again when their OK
	 * button is pressed.
	 */
	private int mEditPos=0;

	private static final int MESSAGE_DELETE = 1;
	private static final int MESSAGE_RENAME = 2;
	
	private EditText mRenameEdit = null;
	
	/**
	 * Button clicks post messages here, so the follow-up dialog opens on a later pass of the main
	 * looper, after the click handler has returned.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_DELETE:
					showDeleteDlg();
					break;
				case MESSAGE_RENAME:
					showRenameDlg();
					break;
			}
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The title from the extras shows only until the folder path replaces it below.
        String title = bundle.getString("explorer_title");

		setTitle(title);
		
        String exts = bundle.getString("explorer_ext");
        if(exts == null)
        {
        	mExt = null;
        }
        else
        {
        	// The filter is split on commas with no trimming or lowercasing, so each piece must
        	// exactly equal a lowercased extension: "mid,wav" matches both, but in "mid, WAV" the
        	// second piece matches nothing.
        	mExt = exts.split(",");
        }
        
		
		Uri uri = intent.getData();
		mDir = uri.getPath();
		setTitle(mDir);

		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Sizes the window to 80% of the display height and 95% of its width.
		p.height = (int) (d.getHeight() * 0.8);
		p.width = (int) (d.getWidth() * 0.95);
		getWindow().setAttributes(p);
		
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
					// The back entry stands for the folder above and is not edited from here.
					if (!BACK_NAME.equals(mData.get(position).get("name")))
						showEditDlg( position);
				return true;
			}
		});
	}
	
    /**
     * Shows the name, path, size, date and icon of the long-pressed row and offers rename, delete
     * or cancel. pos is stored in mEditPos first because the follow-up dialogs have no other way
     * to know the row.
     */
    private void showEditDlg(int pos) {
    	mEditPos= pos;
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.attribute_dlg, null);

        String pa = (String) mData.get(pos).get("path");
        
        File file = new File(pa);
      	long timeStamp = file.lastModified();
      	long length = file.length();
  		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
  		String tsForm = formatter.format(new Date(timeStamp));  		
  		String lenForm;
  		// Sizes use decimal units: 1,500,000 bytes shows as "1.50 M", 2048 as "2.05 K", and 1000
  		// or less as a plain count, because both tests are strictly greater-than.
  		if (length > 1000*1000)
  			lenForm = String.format("%.2f M", length/1000000.0f);
  		else if (length > 1000)
   			lenForm = String.format("%.2f K", length/1000.0f);
  		else
  			lenForm = String.format("%d", length);          		
  		
        TextView nameText  = (TextView)layout.findViewById(R.id.search_title);
        nameText.setText(file.getName());
        TextView pathText = (TextView) layout.findViewById(R.id.search_desc);
        pathText.setText(file.getPath());    
        TextView sizeText  = (TextView)layout.findViewById(R.id.search_size);
        sizeText.setText(getString(R.string.search_size)+lenForm);
        TextView dateText = (TextView) layout.findViewById(R.id.search_date);
        dateText.setText(getString(R.string.search_modify)+tsForm);

        ImageView img = (ImageView) layout.findViewById(R.id.img);
        String ext = getExt(pa);
		// A folder takes precedence over any extension; an unmatched extension leaves the image as
		// inflated.
		if (file.isDirectory())	{
			img.setImageResource(R.drawable.ex_folder);
		}
        else if(ext.equals("jpg") || ext.equals("jpeg") ){
        	img.setImageResource(R.drawable.ex_jpg);
        }
        else if(ext.equals("mid") || ext.equals("midi")  ){
        	img.setImageResource(R.drawable.ex_midi);
        }        
        else if(ext.equals("wav") || ext.equals("wave") ){
        	img.setImageResource(R.drawable.ex_wav);
        }
        else if(ext.equals("xys")){
        	img.setImageResource(R.drawable.ex_xys);
        }
        
        build.setView(layout);
        build.setPositiveButton(R.string.ex_rename, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Posting instead of calling directly defers the rename dialog until this click
            	// handler has returned.
            	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RENAME));
            }
        });

        build.setNeutralButton(R.string.ex_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DELETE));
            }
        });
        
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        
        build.show();
    }


	/**
	 * Decides whether an entry is listed: folders always are, and files are when there is no
	 * filter or their extension equals a filter entry. The extension is everything after the last
	 * dot, lowercased, so a name with no dot is compared whole, e.g. "README" as "readme".
	 */
	boolean isFixType(File f) {
		boolean bt = true;
		if (!f.isDirectory()) {
			String name = f.getName();
			String extname = name.substring(name.lastIndexOf(".") + 1, name
					.length()).toLowerCase();
			if (mExt != null) {
				bt = false;
				for (int t = 0; t < mExt.length; t++)
				{
					if (extname.equals(mExt[t])) 
					{
						bt = true;
						break;
					}				
				}
			}
		}
		return bt;
	}

	/**
	 * Bubble sort by name in place using String.compareTo, so the order is case-sensitive with
	 * capitals first ("B.mid" before "a.mid"), and folders are mixed in with files.
	 */
	public void sort(File data[]) {
		for (int i = 0; i < data.length; i++) {
			for (int j = data.length - 1; j > i; j--) {
				if (data[j].getName().compareTo(data[j - 1].getName()) < 0) {
					File m = data[j];
					data[j] = data[j - 1];
					data[j - 1] = m;
				}
			}
		}
	}

	private List<Map<String, Object>> getData() {
		// 查找sd卡
		File home = new File(mDir);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// listFiles gives null when the folder can't be listed; the list is then empty apart from
		// the back entry.
		File[] files = home.listFiles();
		
		if (files != null)
			sort(files);
		
		// The back entry is added everywhere except the exact string TOP_DIR and the root; a
		// trailing slash still adds it.
		if (!mDir.equals(TOP_DIR) && home.getParent() != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", BACK_NAME);
			// The back entry's path is the parent folder, so tapping it moves up like any folder
			// row.
			map.put("path", home.getParent());
			map.put("type", FILETYPE_DIR);

			list.add(map);
		}

		if (files != null) {
			int count = files.length;
			for (int i = 0; i < count; i++) {
				File file = files[i];
				if (!isFixType(file))
					continue;

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", file.getName());
				map.put("path", file.getPath());
				if (file.isDirectory()) {
					map.put("type", FILETYPE_DIR);

				} else {
					map.put("type", FILETYPE_OTHER);
				}
				list.add(map);
			}
		}

		return list;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 如果是目录则进入
		if ((Integer) mData.get(position).get("type") == FILETYPE_DIR) {
			mDir = (String) mData.get(position).get("path");
			setTitle( mDir);
			
			mData = getData();
			MyAdapter adapter = new MyAdapter(this);
			// A fresh adapter is set so the list rebinds to the new mData.
			setListAdapter(adapter);
		} else {
			finishWithResult((String) mData.get(position).get("path"));
		}
	}

	private void finishWithResult(String path) {
		Intent intent = new Intent();
		Uri uri = Uri.fromFile(new File(path));
		intent.setDataAndType(uri, "*/*");
		setResult(RESULT_OK, intent);
		finish();
	}

	private boolean isTxtBook(String fname) {
		String extname = fname.substring(fname.lastIndexOf(".") + 1,
				fname.length()).toLowerCase();
		return extname.equals("txt");
	}
	
    /**
     * Prefills the current name of row mEditPos; on OK the new name is placed in the same parent
     * folder.
     */
    private void showRenameDlg() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.rename_dlg, null);

        mRenameEdit = (EditText) layout.findViewById(R.id.edit_name);

        String path = (String) mData.get(mEditPos).get("path");
        
        File basefile = new File(path);
        mRenameEdit.setText(basefile.getName());

        build.setView(layout);
        build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String path = (String) mData.get(mEditPos).get("path");
                File  file = new File(path);
           	   	String dirpath = file.getParent();
            	
        	   	String newname = mRenameEdit.getText().toString();
            	// An empty name is rejected before any path is built.
            	if(newname== null || newname.equals(""))
            	{
            		Toast.makeText(ExDialog.this, getString(R.string.ex_rename_failed) , Toast.LENGTH_LONG).show();
            		return ;
            	}
        	   	String newpath = dirpath + "/"+newname;
        	   	File newfile = new File(newpath);
        	   	
        	   	// An existing target is reported rather than overwritten.
        	   	if (newfile.exists())
            			Toast.makeText(ExDialog.this,
    							getString(R.string.ex_rename_exists), Toast.LENGTH_LONG)
    							.show();
        	   	else
        	   	{
        	   		try {
							// renameTo signals failure only by returning false, so the false
							// result is turned into an exception to reach the same failure toast.
							if (!file.renameTo(new File(newpath)))
								throw new IOException(newpath);
							Toast.makeText(ExDialog.this,
									getString(R.string.ex_rename_success), Toast.LENGTH_LONG)
									.show();
							// Reloading mData is enough for the current adapter, which reads the
							// field on every call.
							mData = getData();
							onContentChanged();
        	   		} catch (Exception e) {
        	   			Toast.makeText(ExDialog.this,
        	   					getString(R.string.ex_rename_failed), Toast.LENGTH_LONG)
        	   					.show();
						}
        	   	}
            }
        });
        
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        build.show();
    }
	
    /**
     * Asks for confirmation, then deletes row mEditPos's path with del (recursively for folders)
     * and reloads the list. Any exception from del shows the failure toast instead.
     */
    private void showDeleteDlg() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.ex_delete));
        build.setMessage(getString(R.string.ex_delete_or_not));

        build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            	String path = (String) mData.get(mEditPos).get("path");

            	try {
					del( path);
	            	mData = getData();
					onContentChanged();
					 Toast.makeText(ExDialog.this,
							 getString(R.string.ex_delete_success), Toast.LENGTH_LONG)
							 .show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ExDialog.this,
							getString(R.string.ex_delete_failed), Toast.LENGTH_LONG)
							.show();
				}
            }
        });

        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        build.show();
    }

	/**
	 * Removes a file or a whole tree, children first, because a directory must be empty before
	 * delete succeeds. Missing paths do nothing; a path that is still there afterwards throws.
	 */
	public void del(String filepath) throws Exception {
		File f = new File(filepath);
		if (f.exists()) {
			if (f.isDirectory()) {
				if (f.listFiles().length == 0) {
					f.delete();
				} else {
					File delFile[] = f.listFiles();
					int i = f.listFiles().length;
					for (int j = 0; j < i; j++) {
						// The recursive call empties a subfolder and throws if it survives, and
						// the delete below then removes the subfolder itself. A plain child file
						// that won't delete is caught only when f itself survives.
						if (delFile[j].isDirectory()) {
							del(delFile[j].getAbsolutePath());
						}
						delFile[j].delete();
					}
					f.delete();
				}
			} else {
				f.delete();
			}
			if (f.exists())
				throw new IOException(filepath);
		}
	}

	/**
	 * Returns everything after the last dot, lowercased; with no dot the whole name is returned.
	 */
	private String getExt(String fname) {

		String extname = fname.substring(fname.lastIndexOf(".") + 1,
				fname.length()).toLowerCase();
		return extname;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView filename;
		public TextView fileinfo;
	}

	/**
	 * Reads mData on every call instead of holding a copy, so swapping the outer field changes
	 * what the list shows. getItem and getItemId return placeholders, so rows are looked up by
	 * position only.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private boolean isTxtBook(String fname) {
			String extname = fname.substring(fname.lastIndexOf(".") + 1,
					fname.length()).toLowerCase();
			return extname.equals("txt");
		}

		private boolean isUmdBook(String fname) {
			String extname = fname.substring(fname.lastIndexOf(".") + 1,
					fname.length()).toLowerCase();
			return extname.equals("umd");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A non-null convertView is a recycled row, and its holder comes back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.explorer_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.filename = (TextView) convertView
						.findViewById(R.id.title);
				holder.fileinfo = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String fpath = (String) mData.get(position).get("path");
			
			File file = new File(fpath);
          	// For a missing path, lastModified and length are 0, giving the epoch date and size
          	// "0". The back entry shows its parent folder's figures.
          	long timeStamp = file.lastModified();
          	long length = file.length();
      		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      		String tsForm = formatter.format(new Date(timeStamp));
      		String lenForm;
      		if (length > 1000*1000)
      			lenForm = String.format("%.2f M", length/1000000.0f);
      		else if (length > 1000)
       			lenForm = String.format("%.2f K", length/1000.0f);
      		else
      			lenForm = String.format("%d", length);          		
			
			
			holder.filename.setText((String) mData.get(position).get("name"));
			
			// The type decides the folder icon first; otherwise the icon comes from the display
			// name's extension.
			String ext = getExt((String) mData.get(position).get("name"));
			if ((Integer) mData.get(position).get("type") == FILETYPE_DIR){
				holder.img.setBackgroundResource(R.drawable.ex_folder);
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") ){
				holder.img.setBackgroundResource(R.drawable.ex_jpg);
			}
			else if (ext.equals("mid") || ext.equals("midi")){
				holder.img.setBackgroundResource(R.drawable.ex_midi);
			}
			else if (ext.equals("wav") || ext.equals("wave")){
				holder.img.setBackgroundResource(R.drawable.ex_wav);
			}
			else if (ext.equals("xys")){
				holder.img.setBackgroundResource(R.drawable.ex_xys);
			}
			else {
				// Clearing the background keeps a recycled row from showing the previous file's
				// icon.
				holder.img.setBackgroundResource(0);
			}
			
			// The info line reads like "2.05 K|" followed by the yyyy-MM-dd date.
			holder.fileinfo.setText(lenForm+"|"+ tsForm);
			return convertView;
		}
	}

}
