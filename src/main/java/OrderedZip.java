/*
 * Ant task that packs a comma-separated list of .js files from a base directory into one zip
 * archive, in the listed order. The setters store the task attributes, and execute reads them.
 * execute opens each included file in turn and creates the zip output only when the first file
 * opens, so if no file can be opened, nothing is written. In update mode, the entries of the
 * existing archive are copied in first, except for those that a remaining included file will
 * overwrite. Any failure ends the build as a BuildException.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class OrderedZip extends Task {

    private String mDestFile;
    private String mBaseDir;
    private String[] mIncludes;
    private boolean mUpdate;
    private boolean mFlatten;
    private boolean mIgnoreIfNotFound;

    public void setDestFile(String destFile) {
        mDestFile = destFile;
        System.out.println("Setting destination file to zip: " + mDestFile);
    }

    public void setBaseDir(String baseDir) {
        mBaseDir = baseDir;
        System.out.println("Setting base directory: " + mBaseDir);
    }

    /**
     * Each token is trimmed and gets ".js" appended unless it already ends with it, so "lib/a,
     * b.js" becomes "lib/a.js" and "b.js". Consecutive commas yield no token, so they produce no
     * empty slots.
     */
    public void setIncludes(String includes) {
        //Split the comma separated list of files to include into an array of file names
        StringTokenizer st = new StringTokenizer(includes, ",");
        int length = st.countTokens();
        mIncludes = new String[length];
        System.out.println("Files to zip: ");
        for (int i = 0; i < length; i++) {
            String curitem = st.nextToken().trim();
            if(!curitem.endsWith(".js"))
                mIncludes[i] = curitem + ".js";
            else
            mIncludes[i] = curitem;
            System.out.println(mIncludes[i] + "...");
        }
    }

    public void setFlatten(boolean flatten) {
        mFlatten = flatten;
    }

    public void setUpdate(boolean update) {
        mUpdate = update;
        System.out.println("Append zip file: " + mUpdate);
    }

    public void setIgnoreIfNotFound(boolean ignoreIfNotFound) {
        mIgnoreIfNotFound = ignoreIfNotFound;
    }

    @Override
    public void execute() throws BuildException {
        ZipOutputStream out = null;
        FileInputStream fileInputStream = null;
        System.out.println("--------- START -----------------");
        try {
            int length = mIncludes.length;
            byte[] buf = new byte[8192];
            for (int i = 0; i < length; i++) {
                String curFile = mIncludes[i];
                System.out.println("Ziping " + curFile + "...");
                String fileName = mBaseDir + File.separator + curFile;
                try
                {
                fileInputStream = new FileInputStream(fileName);

                }
                catch(FileNotFoundException e)
                {
                	// A missing file is skipped only when ignoreIfNotFound is set and the path is
                	// outside "nongenerated/". Otherwise the exception is rethrown and fails the
                	// build.
                	if (mIgnoreIfNotFound && !curFile.startsWith("nongenerated/"))
                	{
                		continue;
                	}
                	else
                		throw e;
                }
                //When the first file is written, open the zip output stream 
                if (out == null) {
                	if(mUpdate) {
                	    System.out.println("update: "+mUpdate);
                		//Open the resource for appending
                		//Keep the entries already in the zip: read them before it is overwritten, then write them first
                		File dest = new File(mDestFile);
                		// The whole old archive is read into memory before the FileOutputStream on
                		// the next line truncates the same file. A missing destination yields an
                		// empty stream with no entries.
                		ZipInputStream old = new ZipInputStream(new ByteArrayInputStream(dest.exists() ? Files.readAllBytes(dest.toPath()) : new byte[0]));
                		out = new ZipOutputStream(new FileOutputStream(mDestFile));
                		ZipEntry entry;
                		while ((entry = old.getNextEntry()) != null) {
                		    //An entry that an included file writes again is left out here, so the new one replaces it
                		    boolean replaced = false;
                		    // The check starts at i because earlier includes were skipped as
                		    // missing. An old entry counts as replaced when a current or later
                		    // include maps to the same entry name and that file exists. For
                		    // example, with flatten, "src/a.js" maps to "a.js".
                		    for (int j = i; j < length; j++) {
                		        String inc = mIncludes[j];
                		        int lastIdx = inc.lastIndexOf("/") != -1 ? inc.lastIndexOf("/") : inc.lastIndexOf("\\");
                		        String name = mFlatten ? inc.substring(lastIdx + 1) : inc;
                		        replaced |= name.equals(entry.getName()) && new File(mBaseDir + File.separator + inc).exists();
                		    }
                		    if (replaced) {
                		        continue;
                		    }
                		    // A fresh ZipEntry with only the name is used, so the copied data is
                		    // compressed again with the stream's defaults. old.read returns -1 at
                		    // the end of the current entry.
                		    out.putNextEntry(new ZipEntry(entry.getName()));
                		    int len;
                		    while ((len = old.read(buf)) != -1) {
                		        out.write(buf, 0, len);
                		    }
                		    out.closeEntry();
                		}
                	}
                	else
                		out = new ZipOutputStream(new FileOutputStream(mDestFile));
                }

                // Strip the virtual path, leaving only the file name
                String entryName = curFile;
                if (mFlatten) {
					// The backslash is searched for only when no slash is present. Without either,
					// lastIdx stays -1 and the whole name is kept: "x/y.js" becomes "y.js", and
					// "y.js" stays "y.js".
					int lastIdx = curFile.lastIndexOf("/");
					if (lastIdx == -1) {
						lastIdx = curFile.lastIndexOf("\\");
					}
					entryName = curFile.substring(lastIdx + 1);
					System.out.println("Flattening to " + entryName);
				}

                //Add the compressed file to the output stream
                out.putNextEntry(new ZipEntry(entryName));
                int len;

                // buf is shared by every copy in this method and only holds data between a read
                // and its write.
                while ((len = fileInputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                  // The field still refers to this closed stream, so the finally block closes it a
                  // second time, which has no effect on an already closed stream.
                  try {
                fileInputStream.close();
                }catch (IOException ignored) {}
               
                out.closeEntry();
            }   
            //Finish the zip here, so that an error writing its end fails the build
            if (out != null) {
                // Closing the already closed stream again in finally has no effect.
                out.close();
            }
        } catch (Exception ex) {
            System.out.println("Unable to zip: " + ex);
            // This also catches the NullPointerException that occurs when execute runs without
            // includes having been set.
            throw new BuildException(ex);
        } finally {
            //Close the output stream
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            //Make sure the fileinputstream is closed
           if (fileInputStream != null) {
                try {
                    fileInputStream.close();
               
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
        }
                // This line is reached only on success, because the catch block rethrows.
                System.out.println("--------- END -----------------");
    }
 }
