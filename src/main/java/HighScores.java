/**
 * Keeps high score tables of five names and scores per row in descending order, seeded from the
 * defaults and then overwritten from the BGHS record store when a record exists. addScore inserts
 * a score, shifting lower entries down and dropping the last one, and save writes every row back
 * as one record in the same text layout the constructor parses.
 */
public class HighScores {
	public static final int[][] defaultScores={{299960,299950,299940,299930,299920},{299740,299735,299730,299725,299720},{500,450,400,350,300},{100,90,80,70,60},{75,70,65,50,40},{300,250,200,150,100},{1000,750,500,250,100},{1000,750,500,250,100}};
	public static final String[] baseNames={"rhino","ferry","ryu","dan","gert"};
	public static final String[] alternateNames={"rhino1","ferry1","ryu  1","dan  1","gert 1"};
	public static final int[] tableFormats={4,4,3,3,3,3,3,3};
	public int[][] scores;
	public String[][] names;
	public final int tableCount=7;
	public final int lastRow=6;
	/**
	 * Only the first rowCount rows of defaultScores are copied, so the constructor and save cover
	 * 7 rows of 5 entries.
	 */
	public static int rowCount=7;
	public HighScores(){
		scores=new int[rowCount][5];
		names=new String[rowCount][5];
		for(int i=0;i<rowCount;i++){
			for(int j=0;j<5;j++){
				names[i][j]=baseNames[j];
			}
			for(int j=0;j<5;j++){
				scores[i][j]=defaultScores[i][j];
			}
		}
		// The last row starts with its own name set in place of the base names.
		for(int j=0;j<5;j++){
			names[lastRow][j]=alternateNames[j];
		}
		final byte[] data=GameScreen.loadRecord("BGHS");
		if(null==data){
			return ;
		}
		// Record layout: name~score~ repeated, scores stored with the least significant digit first
		int row=0;
		int col=0;
		for(int i=0;i<data.length;){
			names[row][col]="";
			// Example: the bytes ryu  ~05~ load the name "ryu  " and the score 0 plus 5 times 10,
			// that is 50.
			while(i<data.length&&126!=data[i]){
				names[row][col]=new StringBuffer().append(names[row][col]).append((char)data[i++]).toString();
			}
			i++;
			scores[row][col]=0;
			int mult=1;
			while(i<data.length&&126!=data[i]){
				scores[row][col]+=mult*(data[i++]-48);
				mult*=10;
			}
			i++;
			col++;
			// Entries fill each row left to right, five per row.
			if(col>4){
				col=0;
				row++;
			}
		}
	}
	/**
	 * Returns true when the score is strictly greater than any entry in the row, so a score that
	 * only ties does not qualify.
	 */
	public final boolean qualifies(int row, int score){
		for(int i=0;i<scores[row].length;i++){
			if(score>scores[row][i]){
				return true;
			}
		}
		return false;
	}
	public final int addScore(int row, String name, int score){
		int pos=0;
		// Names shorter than five characters are padded with spaces to five; an empty name, or one
		// of five or more characters, is kept as it is.
		if(1==name.length()){
			name=new StringBuffer().append(name).append("    ").toString();
		}
		if(2==name.length()){
			name=new StringBuffer().append(name).append("   ").toString();
		}
		if(3==name.length()){
			name=new StringBuffer().append(name).append("  ").toString();
		}
		if(4==name.length()){
			name=new StringBuffer().append(name).append(" ").toString();
		}
		// pos is the first slot whose score is strictly lower, so a tie goes below the older equal
		// scores; if no slot is lower, pos stays 0.
		for(int i=0;i<scores[row].length;i++){
			if(score>scores[row][i]){
				pos=i;
				break;
			}
		}
		// Shifts the entries below pos down by one, which drops the fifth entry.
		for(int i=scores[row].length-1;i>=pos+1;i--){
			names[row][i]=names[row][i-1];
			scores[row][i]=scores[row][i-1];
		}
		scores[row][pos]=score;
		names[row][pos]=name;
		save();
		return pos;
	}
	public final void save(){
		int size=0;
		String[] stringScores=new String[scores[0].length*rowCount];
		for(int i=0;i<scores[0].length*rowCount;i++){
			stringScores[i]="";
			// Digits are written least significant first, so 50 becomes 05, and a score of 0
			// becomes an empty string, which loads back as 0.
			for(int v=scores[i/5][i%5];v>0;v/=10){
				stringScores[i]=new StringBuffer().append(stringScores[i]).append((char)('0'+v%10)).toString();
			}
			size+=stringScores[i].length()+1;
		}
		for(int i=0;i<names[0].length*rowCount;i++){
			size+=names[i/5][i%5].length()+1;
		}
		byte[] data=new byte[size];
		int index=0;
		for(int i=0;i<names[0].length*rowCount;i++){
			for(int j=0;j<names[i/5][i%5].length();j++){
				// Each char is cast to byte, so only its low 8 bits are kept.
				data[index++]=(byte)names[i/5][i%5].charAt(j);
			}
			data[index++]=126;
			for(int j=0;j<stringScores[i].length();j++){
				data[index++]=(byte)stringScores[i].charAt(j);
			}
			data[index++]=126;
		}
		GameScreen.saveRecord("BGHS",data);
	}
}
