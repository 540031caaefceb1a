package ru.pelraro.mrgservice;

/**
 * <p>Класс для записи в Log Service</p>
 */
public class MRGSLogService
{
    /**
     *
     * Тип записи в Log Service
     */
    public enum MRGSLogServType
    {
        /**
         * zero
         */
        Zero,
        /**
         * операция
         */
        Operation,
        /**
         * заметка
         */
        Note,
        /**
         * действие
         */
        Action,
        /**
         * аутентификация
         */
        Auth,
        /**
         * сводка
         */
        Summary
    }
    
    public static class MRGSLogservResource
    {
    	public int type;
    	public int ref;
    	public float amount;
    	public float currentAmount;
    	
    	public static MRGSLogservResource make(int type, int ref, float amount, float currentAmount)
    	{
    		MRGSLogservResource res = new MRGSLogservResource();
    		res.type = type;
    		res.ref = ref;
    		res.amount = amount;
    		res.currentAmount = currentAmount;
    		return res;
    	}
    }
    /// ссылка на инштанс логсервис
    private static MRGSLogService _instance = null;
    
    /// root path server
    private static final String _pathLogServer = "MRGService/Logservice/";
    /// последняя дата создания таблицы в базе (по умолчанию ноль)
    private int _lastDate;
    
    /**
     * get instance object
     */
    static public MRGSLogService instance()
    {
        // Created lazily on first use; init() creates today's table and queues files of earlier
        // days for sending.
        if ( _instance == null )
        {
        	_instance = new MRGSLogService();
                        
            _instance.init();
        }
        
        return _instance;
    }
    
    /**
     * init method
     */
    private void init()
    {
        _lastDate = 0;
        
        createTable();
    }
    
    /**
     * добавить в LogService запись
     * @param type
     * @param code
     * @param resource
     * @param description
     */
    static public void add(MRGSLogServType type, int code, MRGSLogservResource resource, String description)
    {
        instance().addLogService(type, code, resource, description);
    }
    
    /**
     * добавить в LogService запись
     * @param description
     * @param code
     */
    static public void add(String description, int code)
    {
        // Note record with an all-zero resource; only the argument order (String, int) separates
        // it from the Auth overload below.
        instance().addLogService(MRGSLogServType.Note, code, MRGSLogservResource.make(0, 0, 0, 0), description);
    }
    
    /**
     * добавить в LogService запись
     * @param code
     * @param description
     */
    static public void add(int code, String description)
    {
    	instance().addLogService(MRGSLogServType.Auth, code, MRGSLogservResource.make(0, 0, 0, 0), description);
    }
    
    /**
     * исправим дробное число, если значение целое, то вернем значение без дробной части
     * @param value
     * @return
     */
    String fixRealValue (float value)
    {
    	int intvalue = (int)value;
        // Whole values drop the fraction: 3.0f gives "3", 2.5f gives "2.5", -2.5f gives "-2.5".
        return value -  intvalue != 0 ? ""+value : ""+intvalue;
    }
    
    /**
     * добавить в Log Service запись
     * @param type
     * @param code
     * @param resource
     * @param description
     */
    void addLogService(MRGSLogServType type, int code, MRGSLogservResource resource, String description)
    {
        // Runs the per-day check on every record, so records written after the date changes go to
        // the new day's file.
        createTable();
        
        MRGSMap params = new MRGSMap();

        // The type is stored by ordinal, so reordering MRGSLogServType changes the codes of new
        // records.
        params.addWithKeysAndObjects(
        							 "type", type.ordinal(),
        							 "code", code,
        							 "resource", resource.type,
        							 "resource_id", resource.ref,
        							 "resource_amount", fixRealValue(resource.amount),        							 
        							 "resource_current_amount", fixRealValue(resource.currentAmount),
        							 "stime", MRGS.timeUnix(), 
        							 "description",description 
        							 );
        
        // userId is always set: the current id only when the user has a slot above zero, otherwise
        // an empty string.
        MRGSMap user = MRGSUsers.instance().getCurrentUser();
        
        // добавим userId исли у пользователея активный слот
        if ( user != null && user.objectForKey("slot") != null && Integer.parseInt( user.objectForKey("slot").toString()) > 0 )
        {
        	// добавим пользователя, если он вошел в учетную запись
        	params.setObject("userId", (user.objectForKey("userId")));
        }
        // если нет активного пользователя, то вставим пустую строку
        else
        	params.setObject("userId", "");
        
        // The hash covers every field set so far and is added last; a field set after this line is
        // not covered by it.
        String hash = makeHash(params);
        
        params.setObject("hash", hash);
        MRGSLog.v("params = "+params);
        // вставляет данные в базу
        database().save("logservice", params );
    }
    
    /**
     * MD5 подпись параметров записи
     * @param object параметры записи
     * @return хэш
     */
    private static String makeHash(MRGSMap object)
    {
    	String encodeString = MRGS.formatForHTTP(object, null);
        MRGSLog.v("encodeString = "+encodeString);
        // Signature is MD5 of the HTTP-encoded parameters followed by the string returned for
        // LOGSERVICE_PASSWORD_KEY.
        return MRGS.md5(String.format("%s%s",encodeString, MRGSDefine.show_encript_string(MRGSDefine.LOGSERVICE_PASSWORD_KEY)));
    }
    
    /**
     * Возвращает базу SQLite
     */
    private MRGSSqlite database()
    {
    	// One database file per day, named yyyy-MM-dd.dat under _pathLogServer, chosen by the date
    	// at call time.
    	return MRGSSqlite.shredController(
				MRGService.instance().getContext(), 
				_pathLogServer, 
				String.format("%s.dat", MRGS.dateWithFormat("yyyy-MM-dd")), 
				false, 
				true
		);
    }
    
    /**
     * Create database    
     */
    void createTable()
    {
        // _lastDate holds the day as yyyyMMdd and 0 means not created yet, so the table is created
        // once per day per process.
        if ( _lastDate == 0 || _lastDate != Integer.parseInt(MRGS.dateWithFormat("yyyyMMdd") )  ) 
        {
            String path = MRGSFileManager.getWritableAppPath() + _pathLogServer;
            
            if ( !MRGSFileManager.existFile(path) )
            	MRGSFileManager.createDirs(path);
            
            // функция пытаеться открыть базу, если она существует, а если нет, то создает ее
            String createSql = "CREATE TABLE if not exists 'logservice' ( 'id' INTEGER PRIMARY KEY, 'type' INTEGER , 'code' INTEGER , 'resource' INTEGER , 'resource_id' INTEGER , 'resource_amount' REAL , 'resource_current_amount' REAL , 'stime' INTEGER , 'userId' TEXT, 'description' TEXT , 'hash' TEXT );";
            database().createTable("logservice",createSql );
            _lastDate = Integer.parseInt(MRGS.dateWithFormat("yyyyMMdd") );
        }
        // вызываем всегда, когда создаем таблицу
        sendToServer(false);
    }
    
    /**
     * отправляет на сервер файлы базы данных SQLite
     * @param all
     */
    void sendToServer(boolean all)
    {
        MRGSList array = MRGSFileManager.getListFilesOfDirectory(MRGSFileManager.getWritableAppPath()+_pathLogServer, null, "dat");
        
        int lastSend = MRGS.getUserDefaults("MRGSLogserviceLastSend", 0);
        
        for (Object fileEntry : array)
        {
            String object = fileEntry.toString();
            String fName = MRGS.getLastPathComponent(object);
            
            // Today's file is still being written, so it is skipped unless all is set.
            if ( !all && fName.equals(String.format("%s.dat", MRGS.dateWithFormat("yyyy-MM-dd"))) )
                continue;
            
            
            // Takes the ten characters before the four-character ".dat"; a name ending
            // yyyy-MM-dd.dat gives parts yyyy, MM and dd, and anything not giving three parts is
            // skipped.
            String[] dateA = object.substring(object.length()- 4 - "yyyy-MM-dd".length(), object.length()-4).split("-");
                
            MRGSList dateAList = new MRGSList();
            for (String key : dateA) {

            	dateAList.add( key);
            }
            
            if ( dateAList.size() == 3 )
            {
            	// Parts are joined as yyyyMMdd, the same form as _lastDate, so numeric order
            	// matches date order.
            	int time = Integer.parseInt( String.format("%s%s%s",dateA[ 0], dateA[ 1], dateA[ 2]));
                
                // Only files newer than the stored last-sent day are queued, so each past day is
                // sent once.
                if ( lastSend < time )
                {
                    MRGSMap params = new MRGSMap();
                    
                    params.addWithKeysAndObjects("GET",  new MRGSMap("action", "logserv"), "POST", new MRGSMap(), "FILE", object);
                    
                    MRGSTransferManager.addToSendingBuffer(params);
                    
                    // With all set, today's file is queued but the last-sent day is not moved to
                    // today, so it can be queued again later.
                    if ( all && time == Integer.parseInt( MRGS.dateWithFormat("yyyyMMdd")))
                        continue;
                    
                    MRGS.setUserDefaults("MRGSLogserviceLastSend", time);
                }
            }
        }
    }
}
