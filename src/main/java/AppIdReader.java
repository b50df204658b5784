import java.io.IOException;
import java.io.InputStream;

/**
 * File reader for extracting the App ID.
 * 
 */
final class AppIdReader {	
	
	/**
	 * Reads App ID from text file.
	 * 
	 * @return	App ID
	 */
	public static int readId() {
		int id = 0;
		InputStream in;
		String name = "/ID.txt";
		if ( ( in = new String().getClass().getResourceAsStream(name)) != null ) {
			try {				
				int d;
				while ( (d = in.read()) != -1 ) {
					if ( d >= '0' && d <= '9' ) {
						id *= 10;
						id += (d-48);
					}
				}				
				in.close();
			} catch ( IOException ex ) {
				ex.printStackTrace();	
			}
		}
		return id;
	}		
}
