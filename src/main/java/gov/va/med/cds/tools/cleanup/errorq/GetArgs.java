package gov.va.med.cds.tools.cleanup.errorq;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class helps parsing pairs of arguments such as -ini ini.file.
 * It can deal with simple unary arguments such as -x which has no parameters.
 * See the description of getUnaryOpt/hasOpt for more detail, as well as, 
 * how arguments can be set to binary or unary contextually.
 * 
 * Uses:
 * 	This can be used for parsing argument for applications, given you consistently use the same format 
 * of "-arg Value" for setting starting options. As a by-product you get a command line help format.
 * from this class. It also suitable for some MainCaller Class structured programs, so that you can passed 
 * multiple command line arguments to the MainCaller class.
 * 
 * NOTE: due to the code reason, the argument strings are prefixed-'-', e.g. "-ini"
 */
public class GetArgs {
	/**
	 * Values for the unaryOnly flag of the constructors.
	 */
	public static final boolean UNARY_ONLY = true;
	public static final boolean BINARY_ONLY = false;
	
	private String mainClass;
	private Properties pairs;
	private String[] binaryOpts;
	private ArrayList<String[]> exclusiveBinaryOpts; //populate the array of ExclusiveOpts
	private String[] unaryOpts;
	private ArrayList<String[]> exclusiveUnaryOpts; //populate the array of ExclusiveOpts
	private String[] requiredOpts;
	
	/**
	 * Can be used to set both binary and unary options at once.
	 * 
	 * parent = this class e.g. GetArgs.class or Main.class
	 * args = the user's array passed at the command line.
	 * binary = binary args as Ex. "call:verbose"
	 * unary = unary args, colon separated
	 */
	public GetArgs(Class parent, String[] args, String binary, String unary)
	{
		pairs = new Properties();
		binaryOpts = new String[0]; 
		exclusiveBinaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		unaryOpts = new String[0]; 
		exclusiveUnaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		requiredOpts = new String[0]; 
		
		init(parent, args, binary, unary, null);
	}
	/**
	 * Can be used to set only binary or unary options, depending on the unaryOnly flag
	 * running init as either binary or unary only, and nothing else.
	 * 
	 * parent = this class e.g. GetArgs.class
	 * args <command line>
	 * allArgs = binary or unary arg options, which ever unaryOnly suggests
	 * unaryOnly = if true, only unary options will be parsed
	 */
	public GetArgs(Class parent, String[] args, String allArgs, boolean unaryOnly)
	{
		pairs = new Properties();
		binaryOpts = new String[0]; 
		exclusiveBinaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		unaryOpts = new String[0]; 
		exclusiveUnaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		requiredOpts = new String[0]; 
		
		init(parent, args, unaryOnly?null:allArgs, unaryOnly?allArgs:null, null);
	}
	
	/**
	 * parent = this class e.g. GetArgs.class or Main.class
	 * args = the user's array passed at the command line.
	 * binary = binary args as Ex. "call:verbose"
	 * unary = unary args, colon separated
	 * required = binaries and unaries which are required, specified by colons, such as
	 * 				"call:verbose"
	 * 				
	 */
	public GetArgs(Class parent, String[] args, String binary, String unary, String required)
	{
		pairs = new Properties();
		binaryOpts = new String[0]; 
		exclusiveBinaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		unaryOpts = new String[0]; 
		exclusiveUnaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		requiredOpts = new String[0]; 
		
		init(parent, args, binary, unary, required);
	}
	
	/**
	 * Can be used to set only binary or unary options, depending on the unaryOnly flag
	 * running init as either binary or unary only, and nothing else.
	 * It can also take a required arguments
	 * 
	 * parent = this class e.g. GetArgs.class
	 * args <command line>
	 * allArgs = binary or unary arg options, which ever unaryOnly suggests
	 * unaryOnly = if true, only unary options will be parsed
	 * required = binaries and unaries which are required, specified by colons, such as
	 * 				"call:verbose"
	 */
	public GetArgs(Class parent, String[] args, String allArgs, String required, boolean unaryOnly)
	{
		pairs = new Properties();
		binaryOpts = new String[0]; 
		exclusiveBinaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		unaryOpts = new String[0]; 
		exclusiveUnaryOpts = new ArrayList<String[]>(); //populate the array of ExclusiveOpts
		requiredOpts = new String[0]; 
		
		init(parent, args, unaryOnly?null:allArgs, unaryOnly?allArgs:null, required);
	}
	
	
	/**
	 * main = main class.
	 * binaryArgs = allowed "binary" variables, i.e. -ini [file_name] are -i startLoad.value [nubmer]
	 * unaryArgs = allowed "unary" variables, i.e. -delete, -create, or -doit, anything that doesn't have
	 * 		a « optional » value assigned to them.
	 * requiredArgs = required options; an entry of the form "[name=value]" sets a default value.
	 * Options wrapped in parentheses, e.g. "(a:b)", form a group of which exactly one must be given.
	 */
	private void init(Class parent, String[] args, String binaryArgs, String unaryArgs, String requiredArgs)
	{
		// A null or empty required string turns off both the required check and default values.
		boolean required=null!=requiredArgs && 0!=requiredArgs.length();
		
		mainClass = parent.getName();

		if(null != unaryArgs && 0 != unaryArgs.length())
			unaryOpts = exclusiveOpts(unaryArgs.split(":"),true);
		
		if(null != binaryArgs && 0 != binaryArgs.length())
			binaryOpts = exclusiveOpts(binaryArgs.split(":"),false);

		if(required){
			requiredOpts=requiredArgs.split(":");
			addDefaults(requiredOpts);
		}
		
		//NOTE: we assume the structure of the arguments' list is allways "argument value"
		for(int i=0;i<args.length;)
		{
			boolean unary=false;
			
			// Drops the first character, assumed to be '-'. An empty argument string throws
			// StringIndexOutOfBoundsException.
			String opt = args[i].substring(1);
			// A binary option consumes the next element as its value, so a binary option given
			// last throws ArrayIndexOutOfBoundsException. Unary options are stored as "true", and
			// unknown ones skip a single element.
			if(!(unary=isUnaryOpt(opt)) && !isBinaryOpt(opt)
				//allow the main class name itself as an argument, so the code can work with a generic main caller
				&& !parent.getName().equals(args[i])) {
				unknownOpt(args[i],parent);
			} else if(!parent.getName().equals(args[i]))
				pairs.put(opt,unary?"true":args[++i]);
			
			++i;
		}
		
		// If we're missing any of the required opts,
		// run the usage.
		if((required && missingRequired()) || checkExclusive()) 
			showUsage(parent);
	}

	//allow us to set default values
	private final Pattern defaultOptsPattern = Pattern.compile("\\[(.+)=(.+)\\]");
	private void addDefaults(String[] opts){
		Matcher match = null;
		for(int i=0; i<opts.length; i++){
			if((match = defaultOptsPattern.matcher(opts[i])).matches()){
				opts[i] = match.group(1);
				String value = match.group(2);
				pairs.put(opts[i],value);
			}
		}
	}
	
	/**
	 * Each group must have exactly one member present. Zero or two members both fail, for example
	 * (a:b) given neither or both.
	 */
	private boolean checkExclusive(){
		Iterator iter = exclusiveUnaryOpts.iterator();
		while (iter.hasNext()){
			int excluded=0;
			String[] opts = (String[])iter.next();
			for(int i=0;i<opts.length;i++)
				excluded+=pairs.containsKey(opts[i])?1:0;
			if(1!=excluded)
				return true;
		}
		Iterator iter2 = exclusiveBinaryOpts.iterator();
		while (iter2.hasNext()){
			int excluded=0;
			String[] opts = (String[])iter2.next();
			for(int i=0;i<opts.length;i++)
				excluded+=pairs.containsKey(opts[i])?1:0;
			if(1!=excluded)
				return true;
		}
		return false;
	}
	
	/**
	 * "(a:b):c" becomes ["a","b","c"] with group {a,b}. Every parenthesised name in one string
	 * joins the same single group.
	 */
	private String[] exclusiveOpts(String[] opts, boolean unary){
		boolean exclusiveGroup=false;
		List<String> optsL = Arrays.asList(opts);
		ArrayList<String> exclusives = new ArrayList<String>();
		for(Iterator iter=optsL.iterator();iter.hasNext();){
			String opt = (String)iter.next();
			String optRef=opt;
			if(opt.startsWith("(")){
				exclusiveGroup=true;
				opt = opt.substring(1);
			}else if(exclusiveGroup && opt.endsWith(")")){
				exclusiveGroup=false;
				exclusives.add(opt=opt.substring(0,opt.length()-1));
			}
			if(exclusiveGroup)
				exclusives.add(opt);
			// Arrays.asList writes through to opts, so the stripped names replace the originals in
			// place. indexOf finds the first equal entry.
			optsL.set(optsL.indexOf(optRef), opt);
		}
		if(0!=exclusives.size())
			if(unary)
				exclusiveUnaryOpts.add(exclusives.toArray(new String[exclusives.size()]));
			else
				exclusiveBinaryOpts.add(exclusives.toArray(new String[exclusives.size()]));
		// The list fits in opts, so opts itself is returned.
		return optsL.toArray(opts);
	}
	
	private boolean missingRequired(){
		for(int i=0;i<requiredOpts.length;i++)
			if(!hasOpt(requiredOpts[i]))
				return true;
		return false;
	}
	
	private boolean isRequired(String arg){
		for(int i=0;i<requiredOpts.length;i++)
			if(arg.equals(requiredOpts[i]))
				return true;
		return false;
	}
	
	private boolean isUnaryOpt(String arg)
	{
		for(int i=0;i<unaryOpts.length;i++)
			if(arg.equals(unaryOpts[i]))
				return true;
		return false;
	}
	
	private boolean isBinaryOpt(String arg)
	{
		for(int i=0;i<binaryOpts.length;i++)
			if(arg.equals(binaryOpts[i]))
				return true;
		return false;
	}
	
	public int getIntArg(String arg)
	{
		// A missing option yields 0. A non-numeric value throws NumberFormatException.
		String value = (String)pairs.get(arg);
		if(null == value)
			value = "0";
		return Integer.parseInt(value);
	}
	
	public String getArg(String arg)
	{
		return (String)pairs.get(arg);
	}
	
	public boolean getUnaryOpt(String arg)
	{
		// Presence only, so it is also true for a binary option whatever its value.
		return pairs.containsKey(arg);
	}

	public int getIntArg(String arg, int defaultValue)
	{
		return pairs.containsKey(arg)?Integer.parseInt((String)pairs.get(arg)):defaultValue;
	}
	
	public String getArg(String arg, String defaultValue)
	{
		return pairs.containsKey(arg)?(String)pairs.get(arg):defaultValue;
	}
	
	public boolean getUnaryOpt(String arg, boolean defaultValue)
	{
		return pairs.containsKey(arg)?true:defaultValue;
	}

	public boolean hasOpt(String arg)
	{
		// Accepts colon-separated alternatives and returns true if any one is present.
		String[] opts = arg.split(":");
		for(String opt : opts)
			if(pairs.containsKey(opt.trim()))
				return true;
		return false;
	}
	
	public void usage(int exitValue)
	{
		usage();
		System.exit(exitValue);
	} 	
	
	/**
	 * Tries the parent's static usage(int), then usage(), and finally this class's usage(1), which
	 * exits. A failure inside the parent's method also falls through to the next choice.
	 */
	private void showUsage(Class parent){
		Method usageMethod = null;
		try{
			usageMethod = parent.getDeclaredMethod("usage",new Class[]{int.class});
			usageMethod.invoke(null,new Object[]{new Integer(1)});
		}catch (Exception e){
			try{
				usageMethod = parent.getDeclaredMethod("usage");
				usageMethod.invoke(null,(Object[]) null);
			}catch (Exception e1){
				parent.getDeclaredMethods();
				usage(1);
			}
		}
	}	
	
	public void usage() {
		StringBuffer usageStr = new StringBuffer("java ");
		
		usageStr.append(mainClass);
		
		boolean optional = true;		
		for(int i=0;i<unaryOpts.length; i++) {
			// Required options are printed without brackets.
			optional=!isRequired(unaryOpts[i]);
			usageStr.append((optional?" [-":" -") + unaryOpts[i] + (optional?"]":""));
		}
		for(int i=0;i<binaryOpts.length; i++) {
			optional=!isRequired(binaryOpts[i]);
			usageStr.append((optional?" [-":" -") + binaryOpts[i] + " " + binaryOpts[i]+".value" + (optional?"]":""));
		}
		
		System.err.println(usageStr.toString()+"\n");
	}
	
	public void unknownOpt(String opt, Class parent)
	{
		// If showUsage returns instead of exiting, the "ignoring" line still prints.
		if("-?".equals(opt) || "-help".equals(opt))
			showUsage(parent);
		System.err.println("Ignoring unknown option '" + opt + "' for "+mainClass+". Continuing...");
	}
}
